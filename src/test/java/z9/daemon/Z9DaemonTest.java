/*
 * Starts the daemon from a temporary XML config, using a local Redis server on its default port,
 * and checks how it handles the drivers listed there. A driver that starts publishes its HTTP
 * address in the distributed cache. Command-line values override the file's. An unknown driver
 * class or an unreadable config file makes start throw IllegalArgumentException. A driver that
 * fails to start is left out while the daemon runs on.
 */
package z9.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

import io.javalin.http.HandlerType;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import z9.drivers.ipchttp.IpcHttpPublisher;
import z9.util.LoggingTaskIdUtil;

class Z9DaemonTest {

	/**
	 * Builds a config listing the given driver elements. The publisher gets a port the OS reported
	 * free just before the probing socket was closed, and the file is deleted when the JVM exits.
	 */
	static File config(String drivers) throws Exception {
		final int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final File f = File.createTempFile("z9daemon", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers>" + drivers + "</drivers>"
				+ "<ipcHttpPublisherConfig port=\"" + port + "\" advertiseHost=\"127.0.0.1\"/>"
				+ "<dormakabaEvoDriverConfig apiKey=\"fromFile\" apiTenantId=\"tenant\" numExecutorThreads=\"2\"/></ns2:z9DaemonConfig>");
		return f;
	}

	@Test
	void startsDriversAdvertisesAddressAndStops() throws Exception {
		final File f = config("<driver>z9.drivers.redis.RedisDriver</driver><driver>z9.drivers.ipchttp.IpcHttpPublisher</driver>");
		final Z9Daemon daemon = Z9Daemon.start(new String[] {"-config", f.getPath(), "-dormakabaEvoApiKey", "K", "-dormakabaEvoNumExecutorThreads", "4"});
		// The advertised address is keyed by this process's task id, so the test can read the
		// Redis key and check it directly.
		final String key = "ipchttp:addr:" + LoggingTaskIdUtil.getTaskId();
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			final IpcHttpPublisher publisher = daemon.daemonGlobals.driverContainers.findDriver(IpcHttpPublisher.class);
			assertEquals("{\"host\":\"127.0.0.1\",\"port\":" + publisher.getListenPort() + "}",
					daemon.daemonGlobals.driverCoordinator.getDistributedCache().get(key));
			// pttl is negative for a key without an expiry, so the range check also proves that an
			// expiry was set.
			final long ttl = jedis.pttl(key);
			assertTrue(ttl > 0 && ttl <= 30000, "ttl " + ttl);

			// A route registered after start is served at once on the advertised port.
			publisher.register(HandlerType.GET, "/ping", ctx -> ctx.result("pong"));
			final HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + publisher.getListenPort() + "/ping").toURL().openConnection();
			assertEquals("pong", new String(c.getInputStream().readAllBytes()));

			// The command line wins over the file; what it leaves out keeps the file's value.
			final var evo = daemon.daemonGlobals.daemonConfig.getDormakabaEvoDriverConfig();
			assertEquals("K", evo.getApiKey());
			assertEquals(4, evo.getNumExecutorThreads());
			assertEquals("tenant", evo.getApiTenantId());

			daemon.stop();
			assertFalse(jedis.exists(key));
		} finally {
			// This runs even after the stop above, so the test also needs a second stop to be
			// harmless.
			daemon.stop();
		}
	}

	@Test
	void refusesUnknownDriverAndUnreadableConfig() throws Exception {
		final File f = config("<driver>z9.drivers.NoSuchDriver</driver>");
		Exception e = assertThrows(IllegalArgumentException.class, () -> Z9Daemon.start(new String[] {"-config", f.getPath()}));
		assertTrue(e.getMessage().contains("unknown driver"), e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> Z9Daemon.start(new String[] {"-config", "/no/such/file.xml"}));
		assertTrue(e.getMessage().contains("cannot read config file"), e.getMessage());
	}

	@Test
	void leavesOutADriverThatFailsToStart() throws Exception {
		// IpcHttpPublisher refuses to run without RedisDriver before it.
		final Z9Daemon daemon = Z9Daemon.start(new String[] {"-config", config("<driver>z9.drivers.ipchttp.IpcHttpPublisher</driver>").getPath()});
		// find gives null here: the daemon started, but without the publisher.
		assertNull(daemon.daemonGlobals.driverContainers.find(IpcHttpPublisher.class));
		daemon.stop();
	}
}
