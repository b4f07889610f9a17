/*
 * Runs DbMaintenanceDriver against a PostgreSQL database of its own and checks its backup,
 * restore, archive, expiry and cleanup jobs. start recreates the database and starts a daemon with
 * no drivers. It then points the stored driver config's backup and archive folders into the test's
 * temporary directory, starts the driver and waits until the driver holds its singleton lease.
 * Tests then call jobs directly, or feed the driver evts and DB changes, and call drain before
 * checking rows and files. Private fields are read by reflection, and every test ends by stopping
 * the daemon.
 */
package z9.drivers.dbmaint;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.config.ArchiveConfig;
import z9.config.BackupFrequency;
import z9.config.DbMaintenanceDriverConfig;
import z9.daemon.Z9Daemon;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.EvtBuilder;
import z9.db.TestDb;
import z9.drivers.DriverContainer;
import z9.drivers.DriverSingletonManager;
import z9.om.audit.Audit;
import z9.om.cred.Cred;
import z9.om.cred.CredDisabledReason;
import z9.om.cred.CredHolderDisabledReason;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.incident.Incident;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.om.report.ReportRun;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncState;
import z9.util.Dates;

/**
 * The driver's jobs on a database of their own, with the driver started behind its licence check.
 */
class DbMaintenanceDriverTest {

	static final String DB = "z9test_dbmaint";
	/**
	 * Milliseconds in a day: 86,400,000.
	 */
	static final long DAY = 24L * 60L * 60L * 1000L;

	@TempDir
	Path dir;
	Z9Daemon daemon;
	DbMaintenanceDriver driver;
	DbFacade dbFacade;
	/** The JSON API's port, where a test starts it. */
	int apiPort;

	/**
	 * Points the daemon at the test database's Hibernate properties. The web server is configured
	 * only when a test has set apiPort. The restore test swaps this nodeUuid to make the backup's
	 * key fail.
	 */
	File config(String drivers) throws Exception {
		final File f = dir.resolve("z9daemon.xml").toFile();
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers>" + drivers + "</drivers>"
				+ "<dbConfig hibernateConfigPath=\"" + TestDb.dbConfig(DB).getHibernateConfigPath() + "\"/>"
				+ "<nodeConfig nodeUuid=\"6a1f0d2e-0000-0000-0000-000000000009\" nodeId=\"9\" nodeName=\"n9\"/>"
				+ ((apiPort == 0) ? "" : "<webServerConfig port=\"" + apiPort + "\"/>") + "</ns2:z9DaemonConfig>");
		return f;
	}

	/**
	 * A daemon on a new database, then the driver, with its config as configure leaves it.
	 */
	void start(Consumer<DbMaintenanceDriverConfig> configure) throws Exception {
		TestDb.recreate(DB);
		daemon = Z9Daemon.start(new String[] {"-config", config("").getPath()});
		dbFacade = new DbFacade(LogManager.getLogger(), daemon.daemonGlobals);
		tx(s -> {
			// uniqueResult expects exactly one config row, which the recreated database already
			// holds once the daemon has started.
			final DbMaintenanceDriverConfig c = (DbMaintenanceDriverConfig) s.createQuery("from DbMaintenanceDriverConfig").uniqueResult();
			c.getBackupConfig().setBackupFolder(dir.resolve("backups").toString());
			// The literal parts are quoted for the date format, and the milliseconds keep apart
			// two backups made in the same second.
			c.getBackupConfig().setBackupFilenameFormat("'z9-'yyyyMMdd-HHmmss-SSS'.backup'");
			for (ArchiveConfig a : List.of(c.getEvtArchiveConfig(), c.getAuditArchiveConfig(), c.getIncidentArchiveConfig(), c.getReportRunArchiveConfig())) {
				// Keeps only the last segment of each configured folder. A folder ending in
				// /audits becomes <dir>/archive/audits, so every archive lands in the temporary
				// directory.
				a.setFolder(dir.resolve("archive").resolve(a.getFolder().replaceAll(".*/", "")).toString());
			}
			configure.accept(c);
		});
		driver = new DbMaintenanceDriver();
		final ThreadGroup threadGroup = new ThreadGroup("dbmaint");
		// The driver is started directly and added to the daemon's containers. As the last test
		// shows, listing it in the config leaves it out here.
		driver.runLicensed(daemon.daemonGlobals, threadGroup);
		daemon.daemonGlobals.driverContainers.add(new DriverContainer(driver));
		final DriverSingletonManager lease = (DriverSingletonManager) field("singletonManager");
		waitFor(lease::isActive);
		// Counts the evts present, had the lease come after run's own count.
		driver.onEvts(new ArrayList<>());
		drain();
	}

	@AfterEach
	void stop() {
		if (daemon != null) {
			daemon.stop();
		}
	}

	Object field(String name) throws Exception {
		final Field f = DbMaintenanceDriver.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(driver);
	}

	/**
	 * Waits until the driver's executor has run what was queued (and what that queued at once).
	 */
	void drain() throws Exception {
		// Each round waits for everything queued before its empty task. A job may queue another
		// while running, and the next round then waits behind that one too.
		for (int i = 0; i < 3; ++i) {
			((ExecutorService) field("executor")).submit(() -> {}).get();
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for at most 300 tries, about 15 s. The final assert turns a timeout
		// into a failure.
		for (int i = 0; (i < 300) && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	void tx(Consumer<Session> work) {
		// dbMgr is read again on every call, so after a restore replaces it the helpers use the
		// new one.
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			s.beginTransaction();
			work.accept(s);
			s.getTransaction().commit();
		}
	}

	<T> T query(Function<Session, T> work) {
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			return work.apply(s);
		}
	}

	void save(Object... objects) {
		tx(s -> Arrays.stream(objects).forEach(s::save));
	}

	long count(String hql) {
		// The caller passes the from clause: count("from Cred") runs "select count(*) from Cred".
		return query(s -> (Long) s.createQuery("select count(*) " + hql).uniqueResult());
	}

	static Set<String> names(Path folder) {
		return Arrays.stream(folder.toFile().list()).collect(Collectors.toSet());
	}

	void reloadConfig(Consumer<DbMaintenanceDriverConfig> change) throws Exception {
		tx(s -> change.accept((DbMaintenanceDriverConfig) s.createQuery("from DbMaintenanceDriverConfig").uniqueResult()));
		// The committed edit reaches the driver through this change notice, as an edit by another
		// writer would, and drain waits for the driver to apply it.
		driver.onDbChanges(List.of(new DbChange(DbChangeOp.UPDATE, DbMaintenanceDriverConfig.class, 0)));
		drain();
	}

	@Test
	void backsUpNowKeepsTheNewestEncryptsMirrorsAndDeletes() throws Exception {
		final Path backups = dir.resolve("backups");
		final Path mirror = Files.createDirectories(dir.resolve("mirror"));
		start(c -> {
			c.getBackupConfig().setMaxBackupsToKeep(2);
			c.getBackupConfig().setEnableRemoteMirror(true);
			c.getBackupConfig().setRemoteMirrorFolder(mirror.toString());
		});
		// Two names match the backup format and one does not. With two backups to keep, the next
		// backup makes three matching files, so the 2020 one, the oldest, is deleted.
		for (String name : List.of("z9-20200101-000000-000.backup", "z9-20210101-000000-000.backup", "notes.txt")) {
			Files.createFile(backups.resolve(name));
		}

		final File plain = driver.backupDbNow().get();
		assertTrue(plain.getName().matches("z9-\\d{8}-\\d{6}-\\d{3}\\.backup"), plain.getName());
		// The first five bytes of a plain backup are the dump's own header; the encrypted backup
		// below lacks them.
		assertEquals("PGDMP", new String(Files.readAllBytes(plain.toPath()), 0, 5, StandardCharsets.US_ASCII));
		// The oldest backup goes; a name the format does not parse stays.
		assertEquals(Set.of(plain.getName(), "z9-20210101-000000-000.backup", "notes.txt"), names(backups));
		assertEquals(1, count("from Evt where evtCode = 'BACKUP' and data = '" + plain.getName() + "'"));
		assertTrue(Files.isRegularFile(mirror.resolve(plain.getName())));
		assertEquals(1, count("from Evt where evtCode = 'MIRROR_BACKUP_REMOTE'"));

		reloadConfig(c -> c.getBackupConfig().setEncryptBackups(true));
		final File encrypted = driver.backupDbNow().get();
		assertNotEquals("PGDMP", new String(Files.readAllBytes(encrypted.toPath()), 0, 5, StandardCharsets.US_ASCII));
		// There are three matching files again, so the 2021 backup is now the oldest and goes.
		assertEquals(Set.of(plain.getName(), encrypted.getName(), "notes.txt"), names(backups));

		driver.deleteDbBackup(plain.getName()).get();
		assertEquals(Set.of(encrypted.getName(), "notes.txt"), names(backups));
		final Path outside = Files.createFile(dir.resolve("outside.backup"));
		// Names that leave the backup folder, or that name the folder itself, fail inside the
		// future and surface as ExecutionException. The file outside is left in place.
		assertThrows(ExecutionException.class, () -> driver.deleteDbBackup("../outside.backup").get());
		assertThrows(ExecutionException.class, () -> driver.deleteDbBackup(".").get());
		assertTrue(Files.exists(outside));
	}

	@Test
	void scheduledBackupRunsDailyOnSundaysOrOnTheFirst() throws Exception {
		start(c -> c.getBackupConfig().setBackup(true));
		// The task is built by reflection, with the driver as its outer instance, followed by its
		// Time, its frequency and two flags.
		final Constructor<?> task = DbMaintenanceDriver.DbBackupTask.class.getDeclaredConstructor(DbMaintenanceDriver.class, Time.class, BackupFrequency.class,
				boolean.class, boolean.class);
		task.setAccessible(true);
		final Time backupTime = driver.config.getBackupConfig().getBackupTime();
		final LocalDate today = LocalDate.now();
		for (BackupFrequency frequency : BackupFrequency.values()) {
			// The task is due today for DAILY always, for WEEKLY only on a Sunday and for MONTHLY
			// only on the 1st. On a Wednesday the 15th, only DAILY yields a file.
			final boolean due = (frequency == BackupFrequency.DAILY) || ((frequency == BackupFrequency.WEEKLY) && (today.getDayOfWeek() == DayOfWeek.SUNDAY))
					|| ((frequency == BackupFrequency.MONTHLY) && (today.getDayOfMonth() == 1));
			// call returns the backup file, or null when nothing was due.
			final File backup = ((Callable<File>) task.newInstance(driver, backupTime, frequency, false, true)).call();
			assertEquals(due, backup != null, frequency.name());
		}
		// A task of a backup time since changed, or of backups since turned off, does nothing and queues no next one.
		final var queue = ((ScheduledThreadPoolExecutor) field("executor")).getQueue();
		// Records the queue size before the next two calls, to show that neither of them queues
		// another task.
		final int queued = queue.size();
		// An equal but separate Time, passed with the first flag set, makes the task return null.
		assertNull(((Callable<File>) task.newInstance(driver, new Time(backupTime.getTime()), BackupFrequency.DAILY, true, true)).call());
		reloadConfig(c -> c.getBackupConfig().setBackup(false));
		assertNull(((Callable<File>) task.newInstance(driver, driver.config.getBackupConfig().getBackupTime(), BackupFrequency.DAILY, true, true)).call());
		assertEquals(queued, queue.size());

		// It is due at the configured time of day; one that has just run waits for the next day.
		final long at0259 = LocalDateTime.of(today, java.time.LocalTime.of(2, 59)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// At 02:59, 60000 ms remain until 03:00 and that value is returned. At 02:59:30 only 30000
		// ms remain, less than the last argument, and the result is instead over 23 hours, which
		// is 03:00 the next day.
		assertEquals(60000L, Dates.millisUntil(Time.valueOf("03:00:00"), at0259, 60000L));
		assertTrue(Dates.millisUntil(Time.valueOf("03:00:00"), at0259 + 30000L, 60000L) > DAY - 3600000L);
	}

	@Test
	void restoresABackupAndRestarts() throws Exception {
		// Takes a port that was free a moment ago for the JSON API. apiPort must be set before
		// start so that config adds the web server.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			apiPort = s.getLocalPort();
		}
		start(c -> c.getBackupConfig().setEncryptBackups(true));
		final File backup = driver.backupDbNow().get();
		// This evt is saved after the backup; its absence later shows that the restore took
		// effect.
		save(evt(EvtCode.CRED_ASSIGNED));
		final var nodeConfig = daemon.daemonGlobals.daemonConfig.getNodeConfig();
		final String nodeUuid = nodeConfig.getNodeUuid();

		// Another node's key does not open the backup, and the database stays as it is.
		nodeConfig.setNodeUuid("6a1f0d2e-0000-0000-0000-00000000000a");
		final ExecutionException e = assertThrows(ExecutionException.class, () -> driver.restoreDbBackup(backup.getPath(), null).get());
		// The InvalidKeyException sits two levels down, as the cause of the ExecutionException's
		// cause.
		assertInstanceOf(InvalidKeyException.class, e.getCause().getCause());
		assertEquals(1, count("from Evt where evtCode = 'CRED_ASSIGNED'"));

		nodeConfig.setNodeUuid(nodeUuid);
		final DbMgr before = daemon.daemonGlobals.dbMgr;
		driver.restoreDbBackup(backup.getPath(), null).get();
		// The restore restarts the database layer, and a new DbMgr instance marks that the restart
		// is done.
		waitFor(() -> daemon.daemonGlobals.dbMgr != before);
		assertEquals(0, count("from Evt where evtCode = 'CRED_ASSIGNED'"));
		// The database now matches the backup: the later evt is gone and one cred remains.
		assertEquals(1, count("from Cred"));
		// The JSON API serves the restored database.
		final HttpResponse<String> creds = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/json/cred/list"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, creds.statusCode(), creds.body());
		assertEquals(1, new JSONObject(creds.body()).getInt("count"));
		// The restart stopped the driver; the config names none to start again.
		assertFalse(daemon.daemonGlobals.driverContainers.iterator().hasNext());
	}

	z9.om.evt.Evt evt(EvtCode code) {
		// The evt is built but not saved; callers save it.
		return new EvtBuilder(code).data(code.name()).getEvt();
	}

	@Test
	void archivesEvtsWhenTheirCountReachesTheBatchSize() throws Exception {
		start(c -> {
			// Batch size 3 with one evt to keep: the third evt triggers archiving, and the two
			// oldest, e0 and e1, go to the file one line each.
			c.getEvtArchiveConfig().setBatchSize(3);
			c.getEvtArchiveConfig().setMaxCount(1);
		});
		final Path archive = dir.resolve("archive/evts/evts.xml");
		for (int i = 0; i < 3; ++i) {
			// Before the third evt only two are stored, which is below the batch size, so no
			// archive file exists yet.
			if (i == 2) {
				drain();
				assertFalse(Files.exists(archive));
			}
			dbFacade.saveEvt("", new EvtBuilder(EvtCode.DOOR_ACCESS_GRANTED).data("e" + i));
		}
		drain();
		assertEquals(1, count("from Evt"));
		final List<String> lines = Files.readAllLines(archive);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains("data=\"e0\"") && lines.get(1).contains("data=\"e1\""), lines.toString());
	}

	@Test
	void archivesAuditsIncidentsSyncEvtsAndReportRunsHourly() throws Exception {
		start(c -> {
			// The audit from 6 days ago is past the 5-day retention and is archived; the recent
			// one stays.
			c.getAuditArchiveConfig().setMaxRetentionDays(5);
			c.getIncidentArchiveConfig().setMaxCount(0);
			// With a 1-byte limit, every run after the first finds the incident file too big and
			// rolls it over; only one rolled file is kept.
			c.getIncidentArchiveConfig().setMaxFileSize(1L);
			c.getIncidentArchiveConfig().setMaxFilesToKeep(1);
			c.getIncidentArchiveConfig().setFilenameFormat_Rolling("'incidents-'yyyyMMdd-HHmmss-SSS'.xml'");
			c.getEvtArchiveConfig().setMaxCount(0);
			c.getReportRunArchiveConfig().setMaxCount(0);
		});
		final Audit old = new Audit();
		old.setCreated(new Date(System.currentTimeMillis() - (6 * DAY)));
		old.setData("old");
		final Audit recent = new Audit();
		recent.setCreated(new Date());
		recent.setData("recent");
		final ReportRun reportRun = new ReportRun();
		reportRun.setReportName("Evt");
		save(old, recent, new SyncEvt(), reportRun, new Incident());

		// The hourly jobs run directly on the test thread instead of waiting for their schedule.
		driver.new AuditArchiveTask().run();
		driver.new SyncEvtArchiveTask().run();
		driver.new ReportRunArchiveTask().run();
		driver.new IncidentArchiveTask().run();
		assertEquals(List.of("recent"), query(s -> s.createQuery("select data from Audit", String.class).list()));
		assertTrue(Files.readString(dir.resolve("archive/audits/audits.xml")).contains("data=\"old\""));
		assertEquals(1, Files.readAllLines(dir.resolve("archive/evts/syncEvts/syncEvts.xml")).size());
		assertTrue(Files.readString(dir.resolve("archive/reportRuns/reportRuns.xml")).contains("reportName=\"Evt\""));
		assertEquals(0, count("from SyncEvt") + count("from ReportRun") + count("from Incident"));

		// Past maxFileSize the current file is renamed; of the renamed ones maxFilesToKeep stay.
		for (int i = 0; i < 2; ++i) {
			// The rolled file names carry milliseconds, and the pause keeps two rolls apart.
			Thread.sleep(5);
			save(new Incident());
			driver.new IncidentArchiveTask().run();
		}
		// Three runs made two rolls and the older roll was deleted. That leaves the newer roll,
		// plus incidents.xml holding the last incident.
		final Set<String> incidents = names(dir.resolve("archive/incidents"));
		assertEquals(2, incidents.size(), incidents.toString());
		assertTrue(incidents.contains("incidents.xml"));
		assertEquals(1, Files.readAllLines(dir.resolve("archive/incidents/incidents.xml")).size());
	}

	@Test
	void disablesExpiredDeletesOldPrivBindingsAndTruncatesNotifications() throws Exception {
		// With a limit of 3 and five notifications in the queue, the two lowest unids, n0 and n1,
		// are removed.
		start(c -> c.setMaxNotificationCount(3));
		final long now = System.currentTimeMillis();
		final Cred expired = cred(new Date(now - 60000L));
		final Cred later = cred(new Date(now + DAY));
		final CredPrivBinding oldBinding = new CredPrivBinding();
		oldBinding.setCred(later);
		// A binding that expired 366 days ago is deleted and one that expired 300 days ago stays.
		// The holder's binding, expired 400 days ago, is deleted too.
		oldBinding.setExpires(new Date(now - (366 * DAY)));
		final CredPrivBinding recentBinding = new CredPrivBinding();
		recentBinding.setCred(later);
		recentBinding.setExpires(new Date(now - (300 * DAY)));
		later.getPrivBindings().addAll(List.of(oldBinding, recentBinding));
		final CredHolder holder = new CredHolder();
		holder.setName("h");
		holder.setExpires(new Date(now - 60000L));
		final CredHolderPrivBinding oldHolderBinding = new CredHolderPrivBinding();
		oldHolderBinding.setCredHolder(holder);
		oldHolderBinding.setExpires(new Date(now - (400 * DAY)));
		holder.getPrivBindings().add(oldHolderBinding);
		final NotificationQueue queue = new NotificationQueue();
		save(expired, later, holder, queue);
		for (int i = 0; i < 5; ++i) {
			final Notification n = new Notification();
			n.setQueue(queue);
			n.setSubject("n" + i);
			save(n);
		}

		// Each call returns how many it disabled: only the one that expired a minute ago, not the
		// cred that expires tomorrow.
		assertEquals(1, driver.disableExpiredCreds());
		assertEquals(1, driver.disableExpiredCredHolders());
		driver.new DeleteExpiredPrivBindingsTask().run();
		driver.new TruncateNotificationQueuesTask().run();

		query(s -> {
			final Cred e = s.get(Cred.class, expired.getUnid());
			assertEquals(List.of(false, CredDisabledReason.EXPIRED), Arrays.asList(e.getEnabled(), e.getDisabledReason()));
			assertTrue(s.get(Cred.class, later.getUnid()).getEnabled());
			final CredHolder h = s.get(CredHolder.class, holder.getUnid());
			assertEquals(List.of(false, CredHolderDisabledReason.EXPIRED), Arrays.asList(h.getEnabled(), h.getDisabledReason()));
			assertTrue(h.getPrivBindings().isEmpty());
			assertEquals(List.of(recentBinding.getUnid()), s.get(Cred.class, later.getUnid()).getPrivBindings().stream().map(CredPrivBinding::getUnid).toList());
			assertEquals(List.of("n2", "n3", "n4"), s.createQuery("select subject from Notification order by unid", String.class).list());
			return null;
		});
	}

	static Cred cred(Date expires) {
		final Cred result = new Cred();
		// The expiry millis keep the two creds' names distinct.
		result.setName("c" + expires.getTime());
		result.setExpires(expires);
		return result;
	}

	@Test
	void clearsDeletedDevsSyncStatesAndTakesKeyTransfers() throws Exception {
		start(c -> {});
		final EncryptionKeyRef k1 = key("k1");
		final EncryptionKeyRef k2 = key("k2");
		final EncryptionKeyRef k3 = key("k3");
		final Door transferred = door(k1, k2);
		final Door failed = door(k1, k3);
		save(k1, k2, k3, transferred, failed);
		save(syncState("123"), syncState(String.valueOf(transferred.getUnid())));

		// Deleting door 123 removes the sync state whose destination id is "123"; the other door's
		// state stays.
		driver.onDbChanges(List.of(new DbChange(DbChangeOp.DELETE, Door.class, 123)));
		drain();
		assertEquals(List.of(String.valueOf(transferred.getUnid())), query(s -> s.createQuery("select destinationId from SyncState", String.class).list()));

		// The evt's data names the key. On success that key becomes current, and on failure the
		// current key stays. Either way the next key is cleared.
		dbFacade.saveEvt("", new EvtBuilder(EvtCode.ENCRYPTION_KEYS_TRANSFERRED).evtDevRef(new EvtDevRef(transferred)).data("k2"));
		dbFacade.saveEvt("", new EvtBuilder(EvtCode.ENCRYPTION_KEYS_TRANSFER_FAILED).evtDevRef(new EvtDevRef(failed)).data("k3"));
		drain();
		query(s -> {
			final Door t = s.get(Door.class, transferred.getUnid());
			assertEquals("k2", t.getDevConfig().getEncryptionKeyRef().getKeyIdentifier());
			assertNull(t.getDevConfig().getEncryptionKeyRefNext());
			// The transferred door was saved again, so its version rose above the one it was first
			// saved with.
			assertTrue(t.getVersion() > transferred.getVersion());
			final Door f = s.get(Door.class, failed.getUnid());
			assertEquals("k1", f.getDevConfig().getEncryptionKeyRef().getKeyIdentifier());
			assertNull(f.getDevConfig().getEncryptionKeyRefNext());
			return null;
		});
	}

	static EncryptionKeyRef key(String keyIdentifier) {
		final EncryptionKeyRef result = new EncryptionKeyRef();
		result.setKeyIdentifier(keyIdentifier);
		return result;
	}

	static Door door(EncryptionKeyRef current, EncryptionKeyRef next) {
		final Door result = new Door();
		// Each door is named after its next key, so the two doors' names differ.
		result.setName("door " + next.getKeyIdentifier());
		result.getDevConfig().setEncryptionKeyRef(current);
		result.getDevConfig().setEncryptionKeyRefNext(next);
		return result;
	}

	static SyncState syncState(String devUnid) {
		final SyncState result = new SyncState();
		result.setDestinationType(SyncDestinationType.DEV);
		result.setDestinationId(devUnid);
		return result;
	}

	@Test
	void withoutALicenceWarnsOfNoRenewal() throws Exception {
		start(c -> {});
		// With no licence, the renewal check must log no RENEWABLE_LICENSE_EXPIRES_SOON evt. drain
		// waits for anything it queued, and healthCheck must not throw.
		driver.new CheckRenewableLicenseExpirationTask().run();
		drain();
		driver.healthCheck();
		assertEquals(0, count("from Evt where evtCode = 'RENEWABLE_LICENSE_EXPIRES_SOON'"));
	}

	@Test
	void theDaemonRunsOnWithoutTheUnlicensedDriver() throws Exception {
		TestDb.recreate(DB);
		// This time the driver is listed in the config. Without a licence the daemon starts
		// without it, yet the driver's config row exists.
		daemon = Z9Daemon.start(new String[] {"-config", config("<driver>z9.drivers.dbmaint.DbMaintenanceDriver</driver>").getPath()});
		assertNull(daemon.daemonGlobals.driverContainers.find(DbMaintenanceDriver.class));
		assertEquals(1, count("from DbMaintenanceDriverConfig"));
	}
}
