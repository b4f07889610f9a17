/*
 * On start, reads the Redis host and port from the daemon config, opens a Jedis pool and pings
 * through it. Only then does it create the RedisCacheImpl that getDistributedCache hands out.
 * Health checks ping through the same pool, and stop closes it.
 */
package z9.drivers.redis;

import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import z9.config.RedisDriverConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverBase;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Owns the connection pool to the configured Redis server and the DistributedCache the other
 * drivers share through it. Started first, so the drivers after it find the cache.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class RedisDriver extends DriverBase {

   private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RedisDriver.class, "z9.drivers.redis", "RedisDriver");

   /**
    * Volatile so that threads other than the one calling run see these assignments.
    */
   private volatile JedisPool jedisPool;
   private volatile DistributedCache distributedCache;

   public RedisDriver() {
      super(logger);
   }

   @Override
   public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
      this.daemonGlobals = daemonGlobals;
      final RedisDriverConfig config = daemonGlobals.daemonConfig.getRedisDriverConfig();
      // A missing host means localhost, and a missing port means 6379.
      final String host = (config.getHost() == null) ? "localhost" : config.getHost();
      final int port = (config.getPort() == null) ? 6379 : config.getPort();
      logger.info("Connecting to Redis at " + host + ":" + port);
      jedisPool = new JedisPool(host, port);
      // Fails the start here when the server does not answer.
      try (Jedis jedis = jedisPool.getResource()) {
         jedis.ping();
      }
      // Created only after the ping, so getDistributedCache returns null until the server has
      // answered.
      distributedCache = new RedisCacheImpl(jedisPool);
   }

   public DistributedCache getDistributedCache() {
      return distributedCache;
   }

   @Override
   public void healthCheck() throws Exception {
      super.healthCheck();
      // Borrows a pooled connection and gives it back through try-with-resources; a failed ping
      // throws out of the health check.
      try (Jedis jedis = jedisPool.getResource()) {
         jedis.ping();
      }
   }

   @Override
   public void stop() {
      // The pool is null when stop comes before run has built it.
      if (jedisPool != null) {
         jedisPool.close();
      }
   }

   @Override
   public void join(int millis) {
   }
}
