/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package z9.drivers;

/**
 * No running driver holds the device: it cannot be reached from this task.
 */
public class DevOfflineException extends Exception {

   public DevOfflineException(String message) {
      super(message);
   }
}
