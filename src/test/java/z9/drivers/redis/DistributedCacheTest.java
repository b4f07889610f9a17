package z9.drivers.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

class DistributedCacheTest {

	/**
	 * The rules both caches keep; otherOwner makes another task hold a key.
	 */
	static void checkRules(DistributedCache cache, Consumer<String> otherOwner) throws Exception {
		cache.set("t:v", "value");
		assertEquals("value", cache.get("t:v"));
		cache.remove("t:v");
		assertNull(cache.get("t:v"));
		// A one-second lifetime; sleeping 1100 ms passes it, after which get returns null.
		cache.set("t:ttl", 42, 1);
		assertEquals(42, cache.get("t:ttl"));
		Thread.sleep(1100);
		assertNull(cache.get("t:ttl"));

		assertTrue(cache.lock("t:lock", 1));
		// A held lock is not taken again, even by the same cache.
		assertFalse(cache.lock("t:lock", 1));
		assertTrue(cache.renew("t:lock", 30));
		assertTrue(cache.lockOrRenew("t:lock", 30));
		assertTrue(cache.release("t:lock"));
		assertNull(cache.readOwner("t:lock"));
		assertTrue(cache.lockOrRenew("t:lock", 1));
		Thread.sleep(1100);
		assertFalse(cache.renew("t:lock", 1), "an expired lock is no longer ours");

		// The lock has expired, so the other owner can take it; from then on every lock call fails
		// and release leaves it in place, which is why the key is removed directly at the end.
		otherOwner.accept("t:lock");
		assertEquals("other-task", cache.readOwner("t:lock"));
		assertFalse(cache.lock("t:lock", 1));
		assertFalse(cache.lockOrRenew("t:lock", 1));
		assertFalse(cache.renew("t:lock", 1));
		assertFalse(cache.release("t:lock"));
		cache.remove("t:lock");
	}

	@Test
	void redisCache() throws Exception {
		try (JedisPool pool = new JedisPool("127.0.0.1", 6379); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// A separate Jedis connection writes a plain value, so the key belongs to someone
			// else.
			checkRules(new RedisCacheImpl(pool), key -> jedis.set(key, "other-task"));
		}
	}

	@Test
	void localCache() throws Exception {
		final LocalCacheImpl cache = new LocalCacheImpl();
		checkRules(cache, key -> cache.set(key, "other-task", 30));
	}
}
