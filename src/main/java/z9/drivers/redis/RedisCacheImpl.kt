/*
 * Implements DistributedCache over a Jedis pool: values are serialized by RedisSerializer under
 * UTF-8 byte keys, and locks store this instance's task id as their value. Each method borrows a
 * connection and returns it through `use`, including on early returns. `lock`, `release`, `renew`
 * and `lockOrRenew` decide ownership by comparing the stored value with `taskId`; `release` and
 * `renew` compare and change in one Lua script. Errors are logged and rethrown, except when the
 * pool is already closed, where the method returns a default instead.
 */
package z9.drivers.redis

import java.io.Serializable
import org.apache.logging.log4j.Logger
import redis.clients.jedis.JedisPool
import redis.clients.jedis.params.SetParams
import z9.util.LoggingTaskIdUtil
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    RedisCacheImpl::class.java, "z9.drivers.redis", "RedisCacheImpl"
)

// The owner check and the change run in Redis as one script, so a lock that expires and is taken
// by another task between the two is left to that task.
private const val DEL_IF_OWNER =
    "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end"
/**
 * ARGV[2] is the new lifetime in milliseconds. The script returns 1 only when the owner matches
 * and the expiry was set.
 */
private const val PEXPIRE_IF_OWNER =
    "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end"

class RedisCacheImpl(private val jedisPool: JedisPool) : DistributedCache {

    /**
     * Read once at construction and used as the lock value, so every ownership check compares
     * against this string.
     */
    private val taskId = LoggingTaskIdUtil.getTaskId()

    // Treat "the pool is already closed" as a benign shutdown race, not an error.
    //
    // A caller can still be mid-call when the pool is closed during shutdown; such
    // failures are logged at info level and swallowed instead of being logged as
    // errors and rethrown.
    private fun lostRaceWithShutdown(operation: String, key: String, e: Exception): Boolean {
        // While the pool is still open, this returns false and the caller logs the exception and
        // rethrows it. After the pool is closed, the callers return their defaults: nothing, null
        // or false.
        if (!jedisPool.isClosed) return false
        logger.info("$operation: skipped for key=$key: the Redis connection pool is closed (shutting down): $e")
        return true
    }

    /**
     * The key has no expiry and stays until it is overwritten or removed.
     */
    override fun set(key: String, value: Serializable) {
        if (logger.isTraceEnabled) {
            logger.trace("set: caching: $key=$value")
        }
        try {
            jedisPool.resource.use { jedis ->
                jedis.set(key.toByteArray(), RedisSerializer.serialize(value))
            }
            if (logger.isTraceEnabled) {
                logger.trace("set: cached: $key=$value")
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("set", key, e)) return
            logger.error("set: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * The TTL is sent in milliseconds, so 30 seconds becomes px 30000. The multiplication is done
     * in Long so a large TTL does not overflow Int. Redis rejects a zero or negative expiry, and
     * that error is rethrown.
     */
    override fun set(key: String, value: Serializable, ttlSeconds: Int) {
        if (logger.isTraceEnabled) {
            logger.trace("set (with TTL): caching: $key=$value (ttl=$ttlSeconds)")
        }
        try {
            jedisPool.resource.use { jedis ->
                val params = SetParams.setParams()
                    .px(ttlSeconds * 1000L)

                jedis.set(key.toByteArray(), RedisSerializer.serialize(value), params)
            }
            if (logger.isTraceEnabled) {
                logger.trace("set (with TTL): cached: $key=$value")
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("set", key, e)) return
            logger.error("set: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * A missing key and a closed pool both return null, so a caller cannot tell them apart.
     */
    override fun get(key: String): Serializable? {
        try {
            jedisPool.resource.use { jedis ->
                val bytes = jedis.get(key.toByteArray())
                if (bytes == null) {
                    if (logger.isTraceEnabled) {
                        logger.trace("get: cache miss for key=$key")
                    }
                    return null
                }

                val result = RedisSerializer.deserialize(bytes)
                if (logger.isTraceEnabled) {
                    logger.trace("get: cache hit for key=$key: $result")
                }
                return result
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("get", key, e)) return null
            logger.error("get: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * Deleting a key that does not exist is not an error.
     */
    override fun remove(key: String) {
        if (logger.isTraceEnabled) {
            logger.trace("remove: removing key=$key")
        }
        try {
            jedisPool.resource.use { jedis ->
                jedis.del(key.toByteArray())
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("remove", key, e)) return
            logger.error("remove: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * SET NX PX writes only if the key is absent. The lock is not reentrant: a second call while
     * this task holds the key returns false.
     */
    override fun lock(key: String, timeoutSeconds: Int): Boolean {
        try {
            jedisPool.resource.use { jedis ->
                val result = jedis.set(key, taskId, SetParams.setParams()
                    .nx()
                    .px(timeoutSeconds * 1000L)
                )

                // Jedis returns "OK" when the SET happened and null when NX blocked it.
                if ("OK" == result) {
                    return true
                }

                // The owner is read in a separate round trip and only for logging, so it can
                // already be out of date.
                if (logger.isDebugEnabled) {
                    val currentOwner = jedis.get(key)
                    if (taskId == currentOwner) {
                        logger.debug("lock: $key is already owned by us")
                    } else {
                        logger.debug("lock: $key is already owned by $currentOwner")
                    }
                }
                return false
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("lock", key, e)) return false
            logger.error("lock: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * Returns true only if the key held this `taskId` and was deleted. It returns false if the key
     * is missing, is held by another owner, or the pool is closed.
     */
    override fun release(key: String): Boolean {
        try {
            jedisPool.resource.use { jedis ->
                return 1L == jedis.eval(DEL_IF_OWNER, listOf(key), listOf(taskId))
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("release", key, e)) return false
            logger.error("release: failed for key=$key: $e", e)
            throw e
        }
    }

    override fun renew(key: String, timeoutSeconds: Int): Boolean {
        try {
            jedisPool.resource.use { jedis ->
                // Returns false unless this task holds the key. PEXPIRE sets the remaining lifetime
                // to the full timeout; it does not add to what is left.
                return 1L == jedis.eval(PEXPIRE_IF_OWNER, listOf(key), listOf(taskId, (timeoutSeconds * 1000L).toString()))
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("renew", key, e)) return false
            logger.error("renew: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * Returns whatever string is stored at the key, or null if the key is missing or the pool is
     * closed.
     */
    override fun readOwner(key: String): String? {
        try {
            jedisPool.resource.use { jedis ->
                return jedis.get(key)
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("readOwner", key, e)) return null
            logger.error("readOwner: failed for key=$key: $e", e)
            throw e
        }
    }

    /**
     * First renews if this task already holds the key, otherwise tries to take it. For example, if
     * we hold the key with 5 seconds left and timeout is 30, PEXPIRE resets it to 30000 ms and the
     * method returns true. If another task holds it, NX fails and the method returns false.
     */
    override fun lockOrRenew(key: String, timeoutSeconds: Int): Boolean {
        try {
            jedisPool.resource.use { jedis ->
                val currentOwner = jedis.get(key)
                // If it expired since the read, the SET below tries to take it again.
                if (taskId == currentOwner
                    && 1L == jedis.eval(PEXPIRE_IF_OWNER, listOf(key), listOf(taskId, (timeoutSeconds * 1000L).toString()))) {
                    return true
                }
                // NX takes the key only if it is absent, which covers both the unowned case and a
                // key that expired after the read above.
                val result = jedis.set(key, taskId, SetParams.setParams()
                    .nx()
                    .px(timeoutSeconds * 1000L)
                )
                if ("OK" == result) {
                    // Don't trust the SET +OK blindly.
                    // Verify independently that we now own the key.
                    val verifyOwner = jedis.get(key)
                    if (taskId == verifyOwner) {
                        return true
                    }
                    // Response value differs from what we expect. Probe the connection:
                    // if PING fails, the connection is bad and we signal
                    // storage-unavailable.
                    try {
                        jedis.ping()
                    } catch (pingEx: Exception) {
                        logger.error("lockOrRenew: Redis SET for $key returned OK but ping failed - likely stale connection", pingEx)
                        throw z9.drivers.redis.RedisUnavailableException(
                            "SET for $key succeeded but Redis connection is bad",
                            pingEx
                        )
                    }
                    // PING succeeded, so the connection is usable and the key is reported as not
                    // ours instead of throwing.
                    logger.warn("lockOrRenew: SET for $key returned OK but owner mismatch - got $verifyOwner")
                    return false
                }
                // `currentOwner` comes from the first read, so the logged owner may be out of
                // date.
                if (logger.isDebugEnabled) {
                    if (taskId == currentOwner) {
                        logger.debug("lockOrRenew: $key is already owned by us")
                    } else {
                        logger.debug("lockOrRenew: $key is already owned by $currentOwner")
                    }
                }
                return false
            }
        } catch (e: Exception) {
            if (lostRaceWithShutdown("lockOrRenew", key, e)) return false
            logger.error("lockOrRenew: failed for key=$key: $e", e)
            throw e
        }
    }
}
