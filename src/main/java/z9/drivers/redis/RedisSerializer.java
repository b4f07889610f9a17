/*
 * Turns cache values into bytes and back with standard Java object streams, rethrowing checked
 * failures as unchecked exceptions.
 */
package z9.drivers.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Cache values as Java serialization bytes.
 */
public final class RedisSerializer {

   private RedisSerializer() {
   }

   public static byte[] serialize(Serializable value) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The stream is closed before toByteArray is called, which flushes its buffered bytes into
      // baos.
      try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
         out.writeObject(value);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return baos.toByteArray();
   }

   public static Serializable deserialize(byte[] bytes) {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
         // The object read is cast back to Serializable; a class that cannot be found becomes
         // IllegalStateException.
         return (Serializable) in.readObject();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }
}
