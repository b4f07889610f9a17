package z9.db;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;

/**
 * A driver's or handler's access to the database.
 */
public class DbFacade {

	private final Logger logger;
	private final Z9DaemonGlobals daemonGlobals;

	public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
		this.logger = logger;
		this.daemonGlobals = daemonGlobals;
	}
}
