/*
 * Parses the command line with commons-cli and builds one Z9DaemonGlobals from the config and the
 * command line. That object is handed to each driver's run and to the JSON API server. start opens
 * everything in a fixed order: options, config file, driver classes, database, licence, drivers,
 * JSON API, health checks. main then waits on a latch until stop, reached through the shutdown
 * hook, has closed everything in reverse. startDriver and stopDrivers are static so
 * RestartDaemonTask can reuse them on the same globals.
 */
package z9.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;

import z9.brand.BrandedHooksSingleton;
import z9.config.DormakabaEvoDriverConfigCommandLineOptions;
import z9.config.NodeConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.db.DbMgr;
import z9.db.DevStateRecordCache;
import z9.db.importexport.demodata.SingleNodeDemoData;
import z9.drivers.DriverBase;
import z9.drivers.DriverContainer;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.om.AllObjectModelClasses;
import z9.platform.DriverSpecificCommandLineOptions;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.servlets.jsonapi.JsonApiServer;

/**
 * The start of the program: reads the config named on the command line, applies the command-line
 * options over it, opens the database (filling a new one with the brand's install data),
 * initialises licensing, starts the drivers the config names in order and polls their health
 * until the process is told to stop.
 */
public class Z9Daemon {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Z9Daemon.class, "z9.daemon", "Z9Daemon");

	/**
	 * Used both as the first delay and as the gap between checks. With scheduleWithFixedDelay,
	 * each gap counts from the end of the previous check, so checks never overlap.
	 */
	static final int HEALTH_CHECK_INTERVAL_SECONDS = 30;
	/**
	 * Passed to each driver's join in stopDrivers, after every driver has been told to stop.
	 */
	static final int JOIN_MILLIS = 10000;

	/**
	 * The options of every driver that has its own.
	 */
	static final DriverSpecificCommandLineOptions[] DRIVER_SPECIFIC_COMMAND_LINE_OPTIONS = {
		new DormakabaEvoDriverConfigCommandLineOptions()
	};

	public final Z9DaemonGlobals daemonGlobals;
	/**
	 * A single daemon thread: health checks run one at a time, and the thread does not keep the
	 * JVM alive by itself.
	 */
	private final ScheduledExecutorService healthChecker = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread t = new Thread(r, "Z9Daemon health check");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Counted down once, at the end of stop. main blocks on it, and stop reads its count to return
	 * at once on a second call.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Null unless startJsonApi found a port to serve on.
	 */
	public JsonApiServer jsonApiServer;

	/**
	 * Private, so every instance goes through start.
	 */
	private Z9Daemon(Z9DaemonGlobals daemonGlobals) {
		this.daemonGlobals = daemonGlobals;
	}

	public static void main(String[] args) {
		final Z9Daemon daemon;
		try {
			daemon = start(args);
		} catch (Exception e) {
			// Uses the message when there is one, and otherwise falls back to the cause, or else
			// to the exception itself. For example, a bare NullPointerException still prints its
			// class name.
			final String why = (e.getMessage() != null) ? e.getMessage() : String.valueOf((e.getCause() != null) ? e.getCause() : e);
			logger.error("Z9Daemon: cannot start: " + why, e);
			System.err.println("Z9Daemon: cannot start: " + why);
			System.exit(1);
			return;
		}
		// The hook runs stop when the JVM shuts down. stop then counts down the latch that main
		// waits on.
		Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop, "Z9Daemon shutdown"));
		try {
			// Keeps main parked until stop has finished. If main is interrupted, it restores the
			// interrupt flag and returns.
			daemon.stopped.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads the config, opens the database and starts the drivers. A driver class that cannot be
	 * found ends the start before any driver runs; a driver whose run throws is logged and left
	 * out. Without a licence the daemon runs on unlicensed.
	 */
	public static Z9Daemon start(String[] args) throws Exception {
		final Options options = new Options();
		// The config option is required, so parse throws MissingOptionException out of start when
		// it is absent.
		options.addOption(Option.builder("config").hasArg().required().desc("daemon config file (XML)").build());
		// Driver-specific options must be registered before parsing, or parse would reject them as
		// unknown.
		for (DriverSpecificCommandLineOptions o : DRIVER_SPECIFIC_COMMAND_LINE_OPTIONS) {
			o.addOptions(options);
		}
		final CommandLine commandLine = new DefaultParser().parse(options, args);

		final File configFile = new File(commandLine.getOptionValue("config"));
		// Fails with the absolute path before JAXB tries to read the file.
		if (!configFile.canRead()) {
			throw new IllegalArgumentException("cannot read config file " + configFile.getAbsolutePath());
		}
		final Z9DaemonConfig daemonConfig = Z9DaemonConfigIO.read(configFile);
		// Applied after the file has been read, so the command-line values override the file's.
		for (DriverSpecificCommandLineOptions o : DRIVER_SPECIFIC_COMMAND_LINE_OPTIONS) {
			o.applyCommandLine(commandLine, daemonConfig);
		}

		final List<Class<? extends DriverBase>> driverClasses = new ArrayList<>();
		// Every name is resolved before anything is opened. An unknown or non-driver class
		// therefore fails the start before the database is opened or any driver runs.
		for (String name : daemonConfig.getDrivers()) {
			try {
				driverClasses.add(Class.forName(name.trim()).asSubclass(DriverBase.class));
			} catch (ClassNotFoundException | ClassCastException e) {
				throw new IllegalArgumentException("unknown driver in " + configFile + ": " + name);
			}
		}

		final Z9Daemon daemon = new Z9Daemon(new Z9DaemonGlobals(daemonConfig, commandLine));
		final NodeConfig nodeConfig = daemonConfig.getNodeConfig();
		if (daemonConfig.getDbConfig() != null) {
			daemon.daemonGlobals.dbMgr = new DbMgr(daemonConfig.getDbConfig(), AllObjectModelClasses.ENTITIES);
			// Only a database that DbMgr reports as new is filled. Its data comes from the brand's
			// install data for this node's id and name, with the daemon config attached.
			if (daemon.daemonGlobals.dbMgr.isNewDatabase()) {
				final SingleNodeDemoData installData = BrandedHooksSingleton.INSTANCE.getInstallData(nodeConfig.getNodeId(), nodeConfig.getNodeName());
				installData.setDaemonConfig(daemonConfig);
				daemon.daemonGlobals.dbMgr.install(installData.generateData());
			}
		}
		try {
			// Initialised after the database and before the drivers. A driver that then finds
			// itself unlicensed throws LicenseException from run, and startDriver leaves it out.
			LicenseFacade.initialize(daemonConfig.getLicenseConfig(), nodeConfig.getNodeUuid());
		} catch (LicenseException e) {
			logger.warn("Z9Daemon: unlicensed, running on: " + e.getMessage());
		}
		for (Class<? extends DriverBase> driverClass : driverClasses) {
			// getConstructor needs a public no-argument constructor on each driver class. Drivers
			// start one after another in list order.
			startDriver(daemon.daemonGlobals, driverClass.getConstructor().newInstance());
		}
		// Comes after the drivers. It throws out of start when a port is configured but there is
		// no database.
		daemon.startJsonApi();
		daemon.healthChecker.scheduleWithFixedDelay(daemon::healthCheck, HEALTH_CHECK_INTERVAL_SECONDS, HEALTH_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
		logger.info("Z9Daemon started");
		return daemon;
	}

	/**
	 * Serves the JSON API on the port of the config's webServerConfig, if it names one; it needs
	 * the database.
	 */
	private void startJsonApi() throws ReflectiveOperationException {
		final WebServerConfig webServerConfig = daemonGlobals.daemonConfig.getWebServerConfig();
		if ((webServerConfig == null) || (webServerConfig.getPort() == null)) {
			return;
		}
		// The JSON API server and the device-state cache both read through dbMgr.
		if (daemonGlobals.dbMgr == null) {
			throw new IllegalArgumentException("the JSON API needs the database (dbConfig)");
		}
		// The cache exists only when the JSON API is served. RestartDaemonTask relies on this when
		// deciding whether to rebuild it.
		daemonGlobals.devStateRecordCache = new DevStateRecordCache(daemonGlobals.dbMgr);
		jsonApiServer = new JsonApiServer(daemonGlobals);
		jsonApiServer.start(webServerConfig.getPort());
	}

	/**
	 * Runs the driver and adds it to the running drivers; one whose run throws is logged and left
	 * out.
	 */
	static void startDriver(Z9DaemonGlobals daemonGlobals, DriverBase driver) {
		final String name = driver.getClass().getSimpleName();
		// A new ThreadGroup named after the driver's simple class name is handed to run.
		final ThreadGroup threadGroup = new ThreadGroup(name);
		try {
			driver.run(daemonGlobals, threadGroup);
		} catch (Exception e) {
			// An unlicensed driver is logged with its message only. Any other failure is logged
			// with its stack trace.
			if (e instanceof LicenseException) {
				logger.error("startDriver: " + name + " is unlicensed and is left out: " + e.getMessage());
			} else {
				logger.error("startDriver: " + name + " failed to start and is left out: " + e, e);
			}
			// What run created before it failed is released.
			driver.stop();
			return;
		}
		// Only drivers whose run returned normally are added, so health checks and stopDrivers see
		// only those.
		daemonGlobals.driverContainers.add(new DriverContainer(driver));
		logger.info("startDriver: " + name + " started");
	}

	/**
	 * Runs on healthChecker. One driver's exception is logged and the remaining drivers are still
	 * checked. Catching it here also stops one exception from ending the periodic schedule.
	 */
	void healthCheck() {
		for (DriverContainer c : daemonGlobals.driverContainers) {
			try {
				c.getDriver().healthCheck();
			} catch (Exception e) {
				logger.warn("healthCheck: " + c.getDriver().getClass().getSimpleName() + " is unhealthy: " + e, e);
			}
		}
	}

	/**
	 * Stops every driver, the last started first, then joins each; none is left running.
	 */
	static void stopDrivers(Z9DaemonGlobals daemonGlobals) {
		final List<DriverContainer> containers = new ArrayList<>();
		// Putting each container at the front reverses the start order. For example, drivers
		// started A, B, C are stopped C, B, A.
		daemonGlobals.driverContainers.forEach(c -> containers.add(0, c));
		// Every driver is told to stop before any join. Drivers therefore wind down together, and
		// no join waits on a driver not yet told to stop.
		for (DriverContainer c : containers) {
			try {
				c.getDriver().stop();
			} catch (Exception e) {
				logger.warn("stop: " + c.getDriver().getClass().getSimpleName() + ": " + e, e);
			}
		}
		for (DriverContainer c : containers) {
			try {
				c.getDriver().join(JOIN_MILLIS);
			} catch (Exception e) {
				logger.warn("join: " + c.getDriver().getClass().getSimpleName() + ": " + e, e);
			}
		}
		// Emptied so that a following startDriver, for example from RestartDaemonTask, begins with
		// no stale containers.
		daemonGlobals.driverContainers.clear();
	}

	/**
	 * Stops the health checks and every driver, then closes the database.
	 */
	public void stop() {
		// A second call, for example from the shutdown hook after a stop already made, returns at
		// once.
		if (stopped.getCount() == 0) {
			return;
		}
		logger.info("Z9Daemon stopping");
		// shutdownNow also interrupts a health check that is running.
		healthChecker.shutdownNow();
		if (jsonApiServer != null) {
			jsonApiServer.stop();
		}
		// The JSON API goes first and the database last, so the drivers stop while the database is
		// still open.
		stopDrivers(daemonGlobals);
		if (daemonGlobals.dbMgr != null) {
			daemonGlobals.dbMgr.close();
		}
		logger.info("Z9Daemon stopped");
		// Counted down last, so main is released only after everything is closed.
		stopped.countDown();
	}
}
