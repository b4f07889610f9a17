/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package z9.drivers;

/**
 * A device action asked for with arguments the device cannot take: the request is at fault.
 */
public class DevActionBadRequestException extends Exception {

   public DevActionBadRequestException(String message) {
      super(message);
   }
}
