/*
 * One mutable object shared by the daemon, RestartDaemonTask and every driver. Its final fields
 * stay fixed for the whole process, while dbMgr and devStateRecordCache are replaced on restart.
 * Users should therefore read those two through this object each time rather than keep their own
 * reference. getEvtDevRef opens its own session on the current dbMgr.
 */
package z9.daemon;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.apache.commons.cli.CommandLine;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

import z9.brand.RebrandingPackageMgr;
import z9.config.Z9DaemonConfig;
import z9.db.DbMgr;
import z9.db.DevStateRecordCache;
import z9.drivers.DriverContainers;
import z9.drivers.DriverCoordinator;
import z9.om.dev.types.NodeDev;
import z9.om.evt.EvtDevRef;

/**
 * What the daemon hands every driver: its config, its command line, the running drivers and the
 * coordinator that passes events among them.
 */
public class Z9DaemonGlobals {

	public final Z9DaemonConfig daemonConfig;
	public final CommandLine commandLine;
	/**
	 * Holds only drivers whose run succeeded. Z9Daemon.startDriver adds to it and
	 * Z9Daemon.stopDrivers clears it.
	 */
	public final DriverContainers driverContainers = new DriverContainers();
	/**
	 * Field initialisers run before the constructor body. daemonConfig and commandLine are
	 * therefore still null while DriverCoordinator's constructor runs.
	 */
	public final DriverCoordinator driverCoordinator = new DriverCoordinator(this);
	/**
	 * Null when the config has no database. RestartDaemonTask replaces it with a new DbMgr.
	 */
	public DbMgr dbMgr;
	/**
	 * Every DevStateRecord, when the daemon has a database.
	 */
	public DevStateRecordCache devStateRecordCache;
	public final RebrandingPackageMgr rebrandingPackageMgr = new RebrandingPackageMgr();

	public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, CommandLine commandLine) {
		this.daemonConfig = daemonConfig;
		this.commandLine = commandLine;
	}

	/**
	 * The ref of this node's NodeDev (the first), the source of the system's own evts; null
	 * without one.
	 */
	@CheckForNull
	public EvtDevRef getEvtDevRef() {
		// Needs dbMgr to be set. Each call opens a session and closes it before returning.
		try (Session session = dbMgr.openSession()) {
			// Sorting by unid and keeping one row picks the lowest-unid NodeDev and stops
			// uniqueResult from throwing when there are several.
			final NodeDev nodeDev = (NodeDev) session.createCriteria(NodeDev.class).addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult();
			return (nodeDev == null) ? null : new EvtDevRef(nodeDev);
		}
	}
}
