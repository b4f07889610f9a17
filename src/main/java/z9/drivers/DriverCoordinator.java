package z9.drivers;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.drivers.redis.DistributedCache;
import z9.drivers.redis.RedisDriver;

/**
 * Hands each event to every running driver, on the caller's thread.
 */
public class DriverCoordinator {

   private final DriverContainers driverContainers;

   public DriverCoordinator(DriverContainers driverContainers) {
      this.driverContainers = driverContainers;
   }

   /**
    * The cache shared by the tasks, or null when no RedisDriver runs.
    */
   @CheckForNull
   public DistributedCache getDistributedCache() {
      final RedisDriver redisDriver = driverContainers.findDriver(RedisDriver.class);
      return (redisDriver == null) ? null : redisDriver.getDistributedCache();
   }
}
