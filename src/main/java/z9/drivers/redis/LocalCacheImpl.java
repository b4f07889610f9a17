/*
 * Keeps entries in a HashMap guarded by the object's monitor, and every public method is
 * synchronized. An entry expires at an absolute time, or never when that time is 0; live drops an
 * expired entry only when it looks the entry up. Locks are ordinary entries whose value is this
 * instance's task id.
 */
package z9.drivers.redis;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import z9.util.LoggingTaskIdUtil;

/**
 * A DistributedCache in this process's memory, for when there is no Redis: the same rules, with
 * time to live and lock owners, shared by no other task.
 */
public class LocalCacheImpl implements DistributedCache {

   private static class Entry {
      final Serializable value;
      final long expiresAtMillis;

      Entry(Serializable value, long expiresAtMillis) {
         this.value = value;
         this.expiresAtMillis = expiresAtMillis;
      }
   }

   /**
    * Taken once when the cache is built; every lock this instance takes records this owner.
    */
   private final String taskId = LoggingTaskIdUtil.getTaskId();
   private final Map<String, Entry> entries = new HashMap<>();

   @CheckForNull
   private Entry live(String key) {
      final Entry e = entries.get(key);
      // Callers hold the monitor, so the check and the removal cannot interleave with another
      // call.
      if ((e != null) && (e.expiresAtMillis != 0) && (e.expiresAtMillis <= System.currentTimeMillis())) {
         entries.remove(key);
         return null;
      }
      return e;
   }

   private static long expiry(int seconds) {
      // The 1000L widens before the multiply, so a large ttl does not overflow int. A ttl of 0
      // gives an expiry of now, which the next lookup treats as expired.
      return System.currentTimeMillis() + seconds * 1000L;
   }

   @Override
   public synchronized void set(String key, Serializable value) {
      entries.put(key, new Entry(value, 0));
   }

   @Override
   public synchronized void set(String key, Serializable value, int ttlSeconds) {
      entries.put(key, new Entry(value, expiry(ttlSeconds)));
   }

   @Override
   @CheckForNull
   public synchronized Serializable get(String key) {
      final Entry e = live(key);
      return (e == null) ? null : e.value;
   }

   @Override
   public synchronized void remove(String key) {
      entries.remove(key);
   }

   @Override
   public synchronized boolean lock(String key, int timeoutSeconds) {
      if (live(key) != null) {
         return false;
      }
      // Even the current owner gets false while its lock is live; lockOrRenew covers that case.
      entries.put(key, new Entry(taskId, expiry(timeoutSeconds)));
      return true;
   }

   @Override
   public synchronized boolean release(String key) {
      // An expired lock has no owner, so releasing it returns false.
      if (!taskId.equals(readOwner(key))) {
         return false;
      }
      entries.remove(key);
      return true;
   }

   @Override
   public synchronized boolean renew(String key, int timeoutSeconds) {
      if (!taskId.equals(readOwner(key))) {
         return false;
      }
      entries.put(key, new Entry(taskId, expiry(timeoutSeconds)));
      return true;
   }

   @Override
   @CheckForNull
   public synchronized String readOwner(String key) {
      final Entry e = live(key);
      // A live value that is not a String gives null.
      return ((e == null) || !(e.value instanceof String)) ? null : (String) e.value;
   }

   @Override
   public synchronized boolean lockOrRenew(String key, int timeoutSeconds) {
      // E.g. held by this task: renew succeeds and lock is never tried; held by another task: both
      // fail; free or expired: renew fails and lock takes it.
      return renew(key, timeoutSeconds) || lock(key, timeoutSeconds);
   }
}
