package z9.drivers.rabbitmq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.config.RabbitMqDriverConfig;
import z9.config.Z9DaemonConfig;
import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.DevStateRecordCache;
import z9.db.SessionHolder;
import z9.db.TestDb;
import z9.drivers.DriverContainer;
import z9.drivers.DriverCoordinator;
import z9.drivers.policy.DevAspectStateProperty;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.policy.PolicyDriver;
import z9.drivers.policy.TemporaryPolicyKey;
import z9.license.LicenseException;
import z9.om.AllObjectModelClasses;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevStateRecord;
import z9.om.evt.Evt;
import z9.om.incident.Incident;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.om.notification.NotificationQueueCredRef;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.EvtColorPolicyAssertion;
import z9.om.policy.Policy;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncEvt;

/**
 * One task's RabbitMqDriver against the local broker. APP_ID is one per JVM, so the other task is
 * a plain amqp-client peer: it keeps what the driver publishes and sends it back under its own
 * appId, as a second task's driver would.
 */
class RabbitMqDriverTest {

	/**
	 * Database that start() rebuilds and every test in the class shares; the two sessions in the
	 * tests and the driver all point at it.
	 */
	static final String DB = "z9test_mq";
	/**
	 * Each name becomes the exchange "z9.exchange." + name, which the peer binds one queue to, the
	 * startup test expects as a non-durable fanout, and stop() deletes at the end.
	 */
	static final String[] EXCHANGES = {"Evts", "DevStateRecords", "DbChanges", "DevAction", "Incidents", "Notifications",
			"PolicyAssertions", "SyncEvts", "TemporaryPolicy", "DiscoveryReq", "DiscoveryResp"};

	/**
	 * Shared by all tests: set once in start() and torn down in stop(), so every test talks to the
	 * same driver and the same peer connection.
	 */
	static DbMgr dbMgr;
	static Z9DaemonGlobals globals;
	static RabbitMqDriver driver;
	static Recorder recorder = new Recorder();
	static Peer peer;
	/**
	 * Saved in start(), so each has a unid before any test sends it across; dev is the only parent
	 * Recorder.discover answers for, and its name "door 1" is what the round-trip tests check.
	 */
	static Dev dev;
	static SoftwareUpdate softwareUpdate;
	static Policy policy;

	/** The rest of the task: records what its coordinator hands the drivers. */
	static class Recorder extends PolicyDriver {
		/**
		 * Keyed by the same kind strings the tests use; a concurrent map because broker consumer
		 * threads add to it while the test thread reads.
		 */
		final Map<String, List<Object>> calls = new ConcurrentHashMap<>();

		/**
		 * computeIfAbsent on the concurrent map creates each list atomically, so two threads
		 * recording the first call of a kind share one list, and a kind never called reads as an
		 * empty list rather than null.
		 */
		List<Object> calls(String kind) {
			return calls.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
		}
		@Override public void onEvts(List<Evt> l) { calls("Evts").add(l); }
		@Override public void onSyncEvts(List<SyncEvt> l) { calls("SyncEvts").add(l); }
		@Override public void onDbChanges(List<DbChange> l) { calls("DbChanges").add(l); }
		/**
		 * Only the first of the three lists is kept; the tests pass their data there and leave the
		 * other two empty.
		 */
		@Override public void onIncidents(List<Incident> s, List<Incident> u, List<Incident> d) { calls("Incidents").add(s); }
		@Override public void onNotifications(List<Notification> s, List<Notification> u, List<Notification> d) { calls("Notifications").add(s); }
		@Override public void onDevStateRecords(Map<Integer, String> m) { calls("DevStateRecords").add(m); }
		/**
		 * Key and policy are kept as a pair, so the temporary-policy test can read them back by
		 * index 0 and 1.
		 */
		@Override public void addTemporaryPolicy(TemporaryPolicyKey key, Policy p) { calls("TemporaryPolicy").add(List.of(key, p)); }
		/**
		 * The cast holds only for SoftwareUpdateDevActionParams, the sole params the dev-action
		 * test sends; any other type throws ClassCastException here.
		 */
		@Override public void executeDevAction(SessionHolder h, DevActionType t, Dev d, DevActionParams p) {
			final SoftwareUpdate su = ((SoftwareUpdateDevActionParams) p).getSoftwareUpdate();
			// The third element tells the two calls apart: the local call carries the update
			// object saved in start(), which the test's session does not contain (false), while
			// the call arriving from the peer has it in the session (true).
			calls("DevAction").add(List.of(t, d.getName(), h.getOrOpenSession().contains(su)));
		}
		/**
		 * Two empty results for the saved device and null for any other parent; the discovery test
		 * expects the null case to leave the request without a reply.
		 */
		@Override public List<DevDiscoveryResult> discover(SessionHolder h, Dev parent, DevDiscoveryParams p) {
			return parent.getUnid().equals(dev.getUnid()) ? List.of(new DevDiscoveryResult(), new DevDiscoveryResult()) : null;
		}
		/**
		 * Always true; the per-aspect hooks below are where this class records each policy
		 * assertion it is asked to carry out.
		 */
		@Override public boolean supportPolicyAssertions() { return true; }
		/**
		 * String.valueOf turns a null policy name into "null", since List.of throws on a null
		 * element; the record is aspect label, name, c.temporary, state and the assertion's
		 * DevAspect.
		 */
		void hook(String aspect, Policy p, PolicyActionContext c, boolean state, DevAspectStatePolicyAssertion a) {
			calls("PolicyAssertions").add(List.of(aspect, String.valueOf(p.getName()), c.temporary, state, a.getDevAspect()));
		}
		/**
		 * Each override passes only its own label, so a DevAspect.DOOR assertion shows up as
		 * "Door" and the policy test can see which hook ran.
		 */
		@Override protected void executeDevAspectStatePolicyAssertion_NodeDev(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("NodeDev", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_Door(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("Door", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_Controller(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("Controller", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_ControlledArea(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("ControlledArea", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_DevGroup(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("DevGroup", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_Actuator(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("Actuator", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_Sensor(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("Sensor", p, c, s, a); }
		@Override protected void executeDevAspectStatePolicyAssertion_Camera(Policy p, PolicyActionContext c, boolean s, DevAspectStatePolicyAssertion a, SessionHolder h, String l) { hook("Camera", p, c, s, a); }
	}

	/** The other task: keeps each message the driver publishes, by type, and sends it back as its own. */
	static class Peer implements AutoCloseable {
		/**
		 * A separate connection from the driver's, so what it publishes reaches the driver as
		 * traffic from another client.
		 */
		final Connection connection;
		/**
		 * Bodies keyed by the message's type property; filled by broker consumer threads while
		 * tests read it.
		 */
		final Map<String, List<byte[]>> received = new ConcurrentHashMap<>();

		/**
		 * Built only after the driver has started: binding a queue needs the exchange, and the
		 * startup test shows the driver declaring every one of them.
		 */
		Peer() throws Exception {
			final ConnectionFactory f = new ConnectionFactory();
			f.setHost("127.0.0.1");
			connection = f.newConnection();
			final Channel ch = connection.createChannel();
			for (String e : EXCHANGES) {
				final String exchange = "z9.exchange." + e;
				// queueDeclare() with no arguments gives a server-named, exclusive, auto-delete
				// queue, so each exchange gets a private copy of every message for this peer
				// alone.
				final String queue = ch.queueDeclare().getQueue();
				// Fanout exchanges ignore the routing key, so the empty key still receives
				// everything published there.
				ch.queueBind(queue, exchange, "");
				ch.basicConsume(queue, true, (tag, d) -> {
					// Skips its own echoes: the peer's queue is bound to the same fanout exchange
					// it publishes to, so without this check each republished body would come back
					// and be sent again without end.
					if (!"peer".equals(d.getProperties().getAppId())) {
						received(d.getProperties().getType()).add(d.getBody());
						// Republished with appId "peer" and the original type and body, so the
						// driver treats it as another task's message; the echo then reaches the
						// driver once and is skipped here.
						ch.basicPublish(exchange, "", new AMQP.BasicProperties.Builder().appId("peer").type(d.getProperties().getType()).build(), d.getBody());
					}
				}, tag -> { });
			}
		}

		/**
		 * Same computeIfAbsent pattern as the recorder, so a type never received reads as an empty
		 * list.
		 */
		List<byte[]> received(String type) {
			return received.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
		}

		@Override
		public void close() throws Exception {
			// Closing the connection closes its channels, and the exclusive queues declared in the
			// constructor go with it.
			connection.close();
		}
	}

	/** A task's globals with every produce and consume flag on. */
	static Z9DaemonGlobals globals(Integer port) throws Exception {
		// Most callers pass null; failsAfterFiveTriesWhenTheBrokerIsDown passes a port nobody
		// listens on.
		final RabbitMqDriverConfig c = new RabbitMqDriverConfig();
		c.setHost("127.0.0.1");
		c.setPort(port);
		// Reflection turns on every public setter named setProduce… or setConsume…, so flags added
		// to the config later are switched on too; each must take one boolean, or invoke throws
		// IllegalArgumentException.
		for (java.lang.reflect.Method m : RabbitMqDriverConfig.class.getMethods()) {
			if (m.getName().startsWith("setProduce") || m.getName().startsWith("setConsume")) {
				m.invoke(c, true);
			}
		}
		final Z9DaemonConfig daemonConfig = new Z9DaemonConfig();
		daemonConfig.setRabbitMqDriverConfig(c);
		return new Z9DaemonGlobals(daemonConfig, null);
	}

	/**
	 * Checks before sleeping, so a condition that already holds returns at once; otherwise it
	 * checks every 20 ms and fails with "timed out" once 10 000 ms have passed.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/**
	 * One session and one transaction for all the objects; setAutoProperties runs before each
	 * saveOrUpdate, and after the commit each object has the unid the tests read.
	 */
	static void save(Object... objects) {
		try (Session s = dbMgr.openSession()) {
			DbFacade.beginTransactionIfNotActive(s);
			for (Object o : objects) {
				DbFacade.setAutoProperties(o);
				s.saveOrUpdate(o);
			}
			DbFacade.flushAndCommit(s);
		}
	}

	/**
	 * Only the aspect is set; the policy and temporary-policy tests build both their
	 * single-assertion and their invalid policies from this.
	 */
	static DevAspectStatePolicyAssertion assertion(DevAspect aspect) {
		final DevAspectStatePolicyAssertion a = new DevAspectStatePolicyAssertion();
		a.setDevAspect(aspect);
		return a;
	}

	@BeforeAll
	static void start() throws Exception {
		TestDb.recreate(DB);
		// The device, update and policy are saved before the driver starts, so their unids exist
		// when the first test sends them.
		dbMgr = new DbMgr(TestDb.dbConfig(DB), AllObjectModelClasses.ENTITIES);
		dev = new Dev();
		dev.setName("door 1");
		softwareUpdate = new SoftwareUpdate();
		softwareUpdate.setName("fw 2");
		policy = new Policy();
		policy.setName("lockdown");
		save(dev, softwareUpdate, policy);

		globals = globals(null);
		// Set on the globals before runLicensed, so the database manager is in place by the time
		// the driver starts.
		globals.dbMgr = dbMgr;
		driver = new RabbitMqDriver();
		// runLicensed rather than run: the startup test shows run throwing LicenseException in
		// this setup.
		driver.runLicensed(globals, new ThreadGroup("mq"));
		// The recorder first, so it sees what is handed over here before anything comes back.
		globals.driverContainers.add(new DriverContainer(recorder));
		globals.driverContainers.add(new DriverContainer(driver));
		// Created last, after the driver has declared the exchanges the peer binds to.
		peer = new Peer();
	}

	@AfterAll
	static void stop() throws Exception {
		// stop() comes before join(0): the startup test shows join throwing IllegalStateException
		// while the driver still runs.
		driver.stop();
		driver.join(0);
		// A fresh channel on the peer connection deletes every exchange before that connection
		// closes, so none outlives the test class.
		try (Channel ch = peer.connection.createChannel()) {
			for (String e : EXCHANGES) {
				ch.exchangeDelete("z9.exchange." + e);
			}
		}
		peer.close();
		dbMgr.close();
		// With the exchanges gone, a task that neither produces nor consumes evts is healthy all the same.
		final Z9DaemonGlobals g = globals(null);
		// Swaps the all-flags config that globals(null) built for a new one that only names the
		// host.
		g.daemonConfig.setRabbitMqDriverConfig(new RabbitMqDriverConfig());
		g.daemonConfig.getRabbitMqDriverConfig().setHost("127.0.0.1");
		final RabbitMqDriver d = new RabbitMqDriver();
		d.runLicensed(g, new ThreadGroup("mq"));
		try {
			// A failed health check throws and fails the class teardown; the finally still stops
			// this second driver.
			d.healthCheck();
		} finally {
			d.stop();
		}
	}

	@BeforeEach
	void clear() {
		// Without this the exact counts in the tests (two per kind, one DiscoveryResp) would
		// include traffic from earlier tests.
		recorder.calls.clear();
		peer.received.clear();
	}

	/**
	 * Runs rabbitmqctl -q with stderr merged into stdout; all output is read before waitFor so the
	 * child cannot block on a full pipe, and a nonzero exit fails with that output as the message.
	 */
	static String rabbitmqctl(String... args) throws Exception {
		final ProcessBuilder pb = new ProcessBuilder("rabbitmqctl", "-q");
		pb.command().addAll(List.of(args));
		final Process p = pb.redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/**
	 * Counts list_bindings lines whose source column is exactly this exchange; the tab after the
	 * name stops a longer name that begins with it from being counted.
	 */
	static long bindings(String listing, String exchange) {
		return listing.lines().filter(l -> l.startsWith(exchange + "\t")).count();
	}

	@Test
	void startsBehindTheLicenceCheckAndStops() throws Exception {
		// A second driver, apart from the shared one, so stopping it leaves the other tests
		// untouched.
		final RabbitMqDriver d = new RabbitMqDriver();
		assertThrows(LicenseException.class, () -> d.run(globals(null), new ThreadGroup("mq")));

		// Snapshot taken first because the shared driver and the peer already hold bindings; the
		// loop then expects exactly one more per exchange, the new driver's own.
		final String before = rabbitmqctl("list_bindings", "source_name", "destination_name");
		d.runLicensed(globals(null), new ThreadGroup("mq"));
		d.healthCheck();
		final String exchanges = rabbitmqctl("list_exchanges", "name", "type", "durable");
		final String after = rabbitmqctl("list_bindings", "source_name", "destination_name");
		for (String e : EXCHANGES) {
			// list_exchanges prints name, type and durable separated by tabs, so each exchange
			// must read as a fanout with durable false.
			assertTrue(exchanges.contains("z9.exchange." + e + "\tfanout\tfalse"), exchanges);
			assertEquals(bindings(before, "z9.exchange." + e) + 1, bindings(after, "z9.exchange." + e), e);
		}
		// join before stop throws IllegalStateException; after stop, join(0) returns, and
		// healthCheck then throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> d.join(0));
		d.stop();
		d.join(0);
		assertThrows(IllegalStateException.class, d::healthCheck);
	}

	@Test
	void failsAfterFiveTriesWhenTheBrokerIsDown() throws Exception {
		final int port;
		// Binding to port 0 picks a free port; closing the socket at once leaves nothing listening
		// there, so every connection attempt is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final RabbitMqDriver d = new RabbitMqDriver();
		final long start = System.currentTimeMillis();
		try {
			// assertThrows takes any Exception and assertInstanceOf then accepts IOException or a
			// subclass of it.
			assertInstanceOf(IOException.class, assertThrows(Exception.class, () -> d.runLicensed(globals(port), new ThreadGroup("mq"))));
			assertTrue(System.currentTimeMillis() - start >= 4000, "four waits of a second between five tries");
		} finally {
			// Stopped even though startup failed, so nothing it began keeps running after the
			// test.
			d.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void eventsReachTheOtherTaskAndComeBack() throws Exception {
		final Evt evt = new Evt();
		evt.setData("evt data");
		final SyncEvt syncEvt = new SyncEvt();
		syncEvt.setData("sync data");
		final Incident incident = new Incident();
		incident.setUnid(11);
		final NotificationQueue queue = new NotificationQueue();
		queue.setUnid(7);
		queue.setOwnerCred(new NotificationQueueCredRef("alice"));
		final Notification notification = new Notification();
		notification.setSubject("hello");
		notification.setQueue(queue);
		// A body holding a class outside the model is refused.
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			// java.io.File is serialised inside an ArrayList; the exact SyncEvts counts below show
			// this body produced no call to the recorder.
			out.writeObject(new ArrayList<>(List.of(new File("sync"))));
		}
		try (Channel ch = peer.connection.createChannel()) {
			// Sent with appId "peer", so the peer's own consumer skips it and peer.received stays
			// as it was.
			ch.basicPublish("z9.exchange.SyncEvts", "", new AMQP.BasicProperties.Builder().appId("peer").type("SyncEvts").build(), body.toByteArray());
		}
		// Each coordinator call reaches both containers: the recorder keeps it as the first call,
		// and the driver publishes it to the peer.
		final DriverCoordinator c = globals.driverCoordinator;
		c.onEvts(List.of(evt));
		c.onSyncEvts(List.of(syncEvt));
		c.onDbChanges(List.of(new DbChange(DbChangeOp.UPDATE, Dev.class, 5)));
		c.onIncidents(List.of(incident), List.of(), List.of());
		c.onNotifications(List.of(notification), List.of(), List.of());
		c.onDevStateRecords(Map.of(5, "tag5"));

		// Each reaches the recorder twice: handed over here, and back from the peer. The driver's own
		// messages are ignored, and what comes back is not published again.
		final List<String> kinds = List.of("Evts", "SyncEvts", "DbChanges", "Incidents", "Notifications", "DevStateRecords");
		await(() -> kinds.stream().allMatch(k -> recorder.calls(k).size() >= 2));
		// The extra half second lets any stray delivery (a re-publish or the refused body) arrive
		// before the exact counts are checked.
		Thread.sleep(500);
		for (String k : kinds) {
			assertEquals(2, recorder.calls(k).size(), k);
			// The peer saw each kind exactly once, so the driver did not publish again what came
			// back to it.
			assertEquals(1, peer.received(k).size(), k);
		}
		// Index 1 is the copy rebuilt from the peer's message; its data must match what was handed
		// over.
		assertEquals("evt data", ((List<Evt>) recorder.calls("Evts").get(1)).get(0).getData());
		assertEquals("sync data", ((List<SyncEvt>) recorder.calls("SyncEvts").get(1)).get(0).getData());
		final DbChange change = ((List<DbChange>) recorder.calls("DbChanges").get(1)).get(0);
		// Op, class and unid compared as one list, so a mismatch shows all three at once.
		assertEquals(List.of(DbChangeOp.UPDATE, Dev.class, 5), List.of(change.op, change.clazz, change.unid));
		assertEquals(11, ((List<Incident>) recorder.calls("Incidents").get(1)).get(0).getUnid());
		final Notification n = ((List<Notification>) recorder.calls("Notifications").get(1)).get(0);
		// A distinct instance, so the notification was rebuilt from the message; its subject and
		// the nested queue's owner cred username survive the trip.
		assertNotSame(notification, n);
		assertEquals("hello", n.getSubject());
		assertEquals("alice", n.getQueue().getOwnerCred().getUsername());
		assertEquals(Map.of(5, "tag5"), recorder.calls("DevStateRecords").get(1));
	}

	@Test
	void receivedChangesReachTheDeviceStateCache() throws Exception {
		final DevStateRecord record = new DevStateRecord();
		record.setDev(dev);
		save(record);
		// The cache is put on the globals for this test only and set back to null in the finally,
		// so other tests never see one.
		globals.devStateRecordCache = new DevStateRecordCache(dbMgr);
		try {
			// Another task changes the record in the shared database, then tells of it: as a db change, then as device-state records.
			for (CommState state : List.of(CommState.ONLINE, CommState.OFFLINE)) {
				record.getDevState().setCommState(state);
				save(record);
				if (state == CommState.ONLINE) {
					// Called on the driver directly rather than through the coordinator, so the
					// recorder plays no part; the driver publishes and the peer returns it as
					// another task's message.
					driver.onDbChanges(List.of(new DbChange(DbChangeOp.UPDATE, DevStateRecord.class, record.getUnid())));
				} else {
					driver.onDevStateRecords(Map.of(dev.getUnid(), "tag"));
				}
				// Polls the whole cache until the record with this unid shows the state just
				// saved; the null check covers a record with no devState yet.
				await(() -> globals.devStateRecordCache.getAll(null).stream().anyMatch(r -> r.getUnid().equals(record.getUnid()) && (r.getDevState() != null) && (r.getDevState().getCommState() == state)));
			}
		} finally {
			globals.devStateRecordCache = null;
		}
	}

	@Test
	void devActionIsCarriedOutWithItsDeviceAndUpdateReloaded() throws Exception {
		final SoftwareUpdateDevActionParams params = new SoftwareUpdateDevActionParams();
		// The update object is the one saved in start(), not one loaded into the session opened
		// below.
		params.setSoftwareUpdate(softwareUpdate);
		try (Session s = dbMgr.openSession()) {
			// Through the coordinator, so the recorder gets this local call first and then the
			// copy the driver receives back from the peer.
			globals.driverCoordinator.executeDevAction(new SessionHolder(new DbFacade(LogManager.getLogger(), globals), s), DevActionType.CONTROLLER_REBOOT, s.get(Dev.class, dev.getUnid()), params);
		}
		await(() -> recorder.calls("DevAction").size() >= 2);
		assertEquals(List.of(DevActionType.CONTROLLER_REBOOT, "door 1", false), recorder.calls("DevAction").get(0));
		assertEquals(List.of(DevActionType.CONTROLLER_REBOOT, "door 1", true), recorder.calls("DevAction").get(1));
	}

	@Test
	void policyAssertionIsExecutedByTheOtherTask() throws Exception {
		final Policy temporary = new Policy();
		temporary.setName("temporary");
		for (Policy p : List.of(policy, temporary)) {
			// The saved policy and an unsaved one each go through the coordinator with a fresh
			// context, state true and a single Door assertion.
			globals.driverCoordinator.executePolicyAssertion(p, new PolicyActionContext(), true, assertion(DevAspect.DOOR), null, "");
		}
		// Four calls in all: each policy reaches the local hook and then, through the peer, the
		// hook again.
		await(() -> recorder.calls("PolicyAssertions").size() >= 4);
		// A short pause so any extra hook call arrives before the exact list is compared.
		Thread.sleep(300);
		// One hook per assertion, here and there; the saved policy is loaded, the other is temporary.
		assertEquals(List.of("[Door, lockdown, false, true, DOOR]", "[Door, lockdown, false, true, DOOR]", "[Door, temporary, false, true, DOOR]",
				"[Door, temporary, true, true, DOOR]"), recorder.calls("PolicyAssertions").stream().map(String::valueOf).sorted().toList());
	}

	@Test
	void temporaryPolicyReachesThePolicyDriver() throws Exception {
		// The key carries the saved device's unid, the Door aspect and the door-mode property.
		final TemporaryPolicyKey key = new TemporaryPolicyKey(dev.getUnid(), DevAspect.DOOR, DevAspectStateProperty.DOOR_MODE_TYPE);
		final Policy p = new Policy();
		p.setName("hold open");
		p.setEvalOrder(3);
		// Each rejected case returns false; only a policy with exactly one
		// DevAspectStatePolicyAssertion is published.
		assertFalse(driver.publishTemporaryPolicy(key, p, ""), "no assertion");
		p.getAssertions().add(new EvtColorPolicyAssertion());
		assertFalse(driver.publishTemporaryPolicy(key, p, ""), "not a DevAspectStatePolicyAssertion");
		p.getAssertions().set(0, assertion(DevAspect.DOOR));
		p.getAssertions().add(assertion(DevAspect.DOOR));
		assertFalse(driver.publishTemporaryPolicy(key, p, ""), "two assertions");
		p.getAssertions().remove(1);
		assertTrue(driver.publishTemporaryPolicy(key, p, ""));

		// The driver was called directly, so the recorder's only entry is the one arriving from
		// the peer.
		await(() -> !recorder.calls("TemporaryPolicy").isEmpty());
		final List<?> added = (List<?>) recorder.calls("TemporaryPolicy").get(0);
		assertEquals(key, added.get(0));
		final Policy received = (Policy) added.get(1);
		// Enabled comes back true although the test never sets it on the policy it sent.
		assertEquals(List.of("hold open", 3, true), List.of(received.getName(), received.getEvalOrder(), received.getEnabled()));
		final DevAspectStatePolicyAssertion a = (DevAspectStatePolicyAssertion) received.getAssertions().get(0);
		assertEquals(DevAspect.DOOR, a.getDevAspect());
		// The received assertion names the device "door 1", though the one sent only had its
		// aspect set; the key holds that device's unid.
		assertEquals("door 1", a.getDevExpression().getDev().getName());
	}

	@Test
	void discoveryIsAnsweredByTheTaskHoldingTheParentElseTimesOut() throws Exception {
		try (Session s = dbMgr.openSession()) {
			final SessionHolder h = new SessionHolder(new DbFacade(LogManager.getLogger(), globals), s);
			// The peer echoes the request, the recorder answers for the saved device with two
			// results, and the reply returns to this call.
			assertEquals(2, driver.discover(h, s.get(Dev.class, dev.getUnid()), new DevDiscoveryParams()).size());

			// Nobody holds this parent: the other task stays silent and the request times out.
			final Dev offline = new Dev();
			offline.setName("offline");
			// Saved so it has a unid, but the recorder answers null for it, so no reply ever
			// comes.
			save(offline);
			final long start = System.currentTimeMillis();
			final Exception e = assertThrows(Exception.class, () -> driver.discover(h, offline, new DevDiscoveryParams()));
			assertTrue(e.getMessage().contains("timed out after 35000ms"), e.getMessage());
			// The test therefore takes at least 35 seconds.
			assertTrue(System.currentTimeMillis() - start >= 35000);
			// Only the first request produced a response; the timed-out one left no DiscoveryResp
			// behind.
			assertEquals(1, peer.received("DiscoveryResp").size(), "only the first request was answered");
		}
	}

	@Test
	void daemonRunsOnWithoutTheUnlicensedDriver() throws Exception {
		final File f = File.createTempFile("z9daemon", ".xml");
		f.deleteOnExit();
		// A minimal daemon config that lists the RabbitMQ driver and the policy driver.
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers><driver>z9.drivers.rabbitmq.RabbitMqDriver</driver>"
				+ "<driver>z9.drivers.policy.PolicyDriver</driver></drivers></ns2:z9DaemonConfig>");
		final StringWriter log = new StringWriter();
		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// Captures log output into a StringWriter; the appender is added to the root logger at
		// INFO, and updateLoggers applies the change.
		final WriterAppender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "capture", false, true);
		appender.start();
		ctx.getConfiguration().getRootLogger().addAppender(appender, Level.INFO, null);
		ctx.updateLoggers();
		try {
			final Z9Daemon daemon = Z9Daemon.start(new String[] {"-config", f.getPath()});
			try {
				// The daemon keeps running with the policy driver alone; the unlicensed one is
				// missing and the log says so.
				assertNull(daemon.daemonGlobals.driverContainers.find(RabbitMqDriver.class));
				assertNotNull(daemon.daemonGlobals.driverContainers.find(PolicyDriver.class));
				assertTrue(log.toString().contains("RabbitMqDriver is unlicensed and is left out"), log.toString());
			} finally {
				daemon.stop();
			}
		} finally {
			// Removed by its name "capture" so later tests log as before.
			ctx.getConfiguration().getRootLogger().removeAppender("capture");
			ctx.updateLoggers();
		}
	}
}
