/*
 * Checks that DriverSingletonManager stays inactive while another value holds its Redis key. It
 * must take over within about 1.5 s after that key is deleted, and on stop turn inactive and
 * delete the key.
 */
package z9.drivers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import z9.drivers.redis.RedisCacheImpl;

class DriverSingletonManagerTest {

	@Test
	void onlyOneTaskHoldsTheLeaseAndTheOtherTakesItOver() throws Exception {
		final String key = "z9:test:singleton";
		try (JedisPool pool = new JedisPool("127.0.0.1", 6379); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Another task holds the lease.
			jedis.set(key, "other-task");
			final DriverSingletonManager m = new DriverSingletonManager("test", new RedisCacheImpl(pool), key, 30, 1);
			m.start();
			// Half a second gives the manager time to try the key and find it taken.
			Thread.sleep(500);
			assertFalse(m.isActive());
			// The other task stops and releases it.
			jedis.del(key);
			Thread.sleep(1500);
			assertTrue(m.isActive());
			m.stop();
			assertFalse(m.isActive());
			assertFalse(jedis.exists(key), "released on stop");
		}
	}
}
