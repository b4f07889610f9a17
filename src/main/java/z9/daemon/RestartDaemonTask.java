/*
 * A Runnable that does the restart on whatever thread runs it. It works on the Z9DaemonGlobals it
 * was built with, using the static Z9Daemon.stopDrivers and Z9Daemon.startDriver. Driver names are
 * read again from the same Z9DaemonConfig object, so changes made to that list since start take
 * effect here.
 */
package z9.daemon;

import org.apache.logging.log4j.Logger;

import z9.db.DbMgr;
import z9.db.DevStateRecordCache;
import z9.drivers.DriverBase;
import z9.om.AllObjectModelClasses;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Restarts the daemon in its process, e.g. after its database was restored: stops every driver,
 * closes the database and opens it again (with a new device-state cache), then starts the drivers
 * of the config again.
 */
public class RestartDaemonTask implements Runnable {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RestartDaemonTask.class, "z9.daemon", "RestartDaemonTask");

	private final Z9DaemonGlobals daemonGlobals;

	public RestartDaemonTask(Z9DaemonGlobals daemonGlobals) {
		this.daemonGlobals = daemonGlobals;
	}

	@Override
	public void run() {
		logger.info("Restarting the daemon");
		try {
			Z9Daemon.stopDrivers(daemonGlobals);
			// Without a database, only the drivers are restarted.
			if (daemonGlobals.dbMgr != null) {
				daemonGlobals.dbMgr.close();
				// The new DbMgr is built from the same DbConfig. It replaces the field in the
				// shared globals, so code that reads daemonGlobals.dbMgr on each use gets the new
				// one.
				daemonGlobals.dbMgr = new DbMgr(daemonGlobals.daemonConfig.getDbConfig(), AllObjectModelClasses.ENTITIES);
				// The cache is rebuilt only when one existed, which is when the JSON API had
				// created it. The new cache is built on the new DbMgr.
				if (daemonGlobals.devStateRecordCache != null) {
					daemonGlobals.devStateRecordCache = new DevStateRecordCache(daemonGlobals.dbMgr);
				}
			}
			for (String name : daemonGlobals.daemonConfig.getDrivers()) {
				// Unlike Z9Daemon.start, the names are not all resolved first. An unknown class
				// throws here, ends the loop and leaves the later drivers unstarted.
				Z9Daemon.startDriver(daemonGlobals, Class.forName(name.trim()).asSubclass(DriverBase.class).getConstructor().newInstance());
			}
			logger.info("Restarted the daemon");
		} catch (Exception e) {
			logger.error("Restarting the daemon failed: " + e, e);
		}
	}
}
