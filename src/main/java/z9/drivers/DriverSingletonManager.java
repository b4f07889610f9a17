/*
 * Keeps a driver active only while it holds a lease in a cache. A single-thread scheduler calls
 * lockOrRenew as soon as start runs and then at a fixed delay, storing the outcome in active,
 * which callers read through isActive. When no distributed cache is given, an in-memory
 * LocalCacheImpl stands in. stop ends the schedule first and releases the lease only if it is
 * still held; start after stop does nothing.
 */
package z9.drivers;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

import z9.drivers.redis.DistributedCache;
import z9.drivers.redis.LocalCacheImpl;
import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
public final class DriverSingletonManager {

   private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DriverSingletonManager.class, "z9.drivers", "DriverSingletonManager");

   private final String driverName;
   private final String leaseKey;
   private final int leaseTimeoutSeconds;
   private final int lockOrRenewIntervalSeconds;
   private final DistributedCache cache;
   private final ScheduledExecutorService scheduler;
   /**
    * True only after the latest attempt returned true. It is written by the scheduler thread and
    * by stop, and read from any thread.
    */
   private final AtomicBoolean active = new AtomicBoolean(false);
   private volatile boolean stopping = false;

   public DriverSingletonManager(@NonNull String driverName, @CheckForNull DistributedCache distributedCache, @NonNull String leaseKey, int leaseTimeoutSeconds, int lockOrRenewIntervalSeconds) {
      this.driverName = driverName;
      this.leaseKey = leaseKey;
      this.leaseTimeoutSeconds = leaseTimeoutSeconds;
      this.lockOrRenewIntervalSeconds = lockOrRenewIntervalSeconds;

      if (distributedCache == null) {
         cache = new LocalCacheImpl();
         logger.info(driverName + ": no distributed cache available, using in-memory singleton lease fallback for key=" + leaseKey);
      } else {
         cache = distributedCache;
      }

      // A single thread keeps lease attempts from overlapping.
      scheduler = Executors.newSingleThreadScheduledExecutor();
   }

   public void start() {
      // By this point stop has shut the scheduler down, and scheduling on it would throw
      // RejectedExecutionException.
      if (stopping) {
         return;
      }

      // The initial delay is zero, so the first attempt runs at once; each later delay is counted
      // from the end of the previous attempt.
      scheduler.scheduleWithFixedDelay(this::lockOrRenew, 0L, lockOrRenewIntervalSeconds, TimeUnit.SECONDS);
   }

   public boolean isActive() {
      return active.get();
   }

   public void stop() {
      stopping = true;
      scheduler.shutdownNow();
      // An attempt already running ends before active is read, so it cannot take the lease after
      // the release below.
      try {
         scheduler.awaitTermination(leaseTimeoutSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }

      if (!active.get()) {
         return;
      }

      try {
         boolean released = cache.release(leaseKey);
         if (released) {
            logger.info(driverName + ": released singleton lease key=" + leaseKey);
         } else {
            logger.warn(driverName + ": unable to release singleton lease key=" + leaseKey + " (not owner)");
         }
      } catch (Exception e) {
         logger.warn(driverName + ": error releasing singleton lease key=" + leaseKey + ": " + e);
      } finally {
         // Cleared even when release throws or reports that this instance is not the owner.
         active.set(false);
      }
   }

   private void lockOrRenew() {
      // stop sets this flag before shutting the scheduler down, so an attempt that starts late
      // leaves active untouched.
      if (stopping) {
         return;
      }

      final boolean wasActive = active.get();
      boolean nowActive;

      try {
         nowActive = cache.lockOrRenew(leaseKey, leaseTimeoutSeconds);
      } catch (Exception e) {
         // Any exception counts as not holding the lease, so active stays false until a later
         // attempt succeeds.
         if (wasActive) {
            logger.warn(driverName + ": singleton lease lockOrRenew failed, transitioning to standby key=" + leaseKey + ": " + e);
         } else {
            logger.warn(driverName + ": singleton lease lockOrRenew failed while standby key=" + leaseKey + ": " + e);
         }
         active.set(false);
         return;
      }

      active.set(nowActive);

      // Logs only when the state changes, so steady renewals and repeated standby attempts stay
      // silent.
      if (!wasActive && nowActive) {
         logger.info(driverName + ": acquired singleton lease key=" + leaseKey + ", now ACTIVE");
      } else if (wasActive && !nowActive) {
         logger.warn(driverName + ": lost singleton lease key=" + leaseKey + ", now STANDBY");
      }
   }
}
