/*
 * An unchecked exception that carries a message and its underlying cause.
 */
package z9.drivers.redis;

public class RedisUnavailableException extends RuntimeException {

   public RedisUnavailableException(String message, Throwable cause) {
      super(message, cause);
   }
}
