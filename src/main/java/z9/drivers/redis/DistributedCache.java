/*
 * The cache and lock contract the drivers get from DriverCoordinator.getDistributedCache. Keys are
 * strings and values must be Serializable. A lock is a key whose value is its owner's id, read
 * back with readOwner.
 */
package z9.drivers.redis;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;

/**
 * Values shared by the daemon's tasks, with optional time to live, and locks owned by one task
 * until released or expired.
 */
public interface DistributedCache {

   void set(String key, Serializable value);

   void set(String key, Serializable value, int ttlSeconds);

   @CheckForNull
   Serializable get(String key);

   void remove(String key);

   /**
    * Takes the lock if no one holds it.
    */
   boolean lock(String key, int timeoutSeconds);

   /**
    * Removes the lock if this task holds it.
    */
   boolean release(String key);

   /**
    * Restarts the lock's timeout if this task holds it.
    */
   boolean renew(String key, int timeoutSeconds);

   /**
    * The id of the task holding the lock, or null when no live owner is recorded.
    */
   @CheckForNull
   String readOwner(String key);

   /**
    * Renews the lock if this task holds it, otherwise tries to take it; true if this task holds it
    * afterwards.
    */
   boolean lockOrRenew(String key, int timeoutSeconds);
}
