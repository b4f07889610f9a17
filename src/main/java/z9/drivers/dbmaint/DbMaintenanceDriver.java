/*
 * Runs the routine database upkeep of one daemon node as a driver: scheduled and on-demand backups
 * with pruning, restore and deletion, periodic archiving of evts, audits, incidents, sync evts and
 * report runs, disabling of expired creds and credholders, purging of old priv bindings,
 * notification queue truncation, sync state cleanup, encryption key handover and a renewable
 * license warning. runLicensed reads the config, creates folders and queues every task on one
 * scheduled executor. The database change and evt callbacks only submit more tasks to that
 * executor. Every task first asks shouldSkipWork, which is true once stop has begun or while
 * another node holds the distributed singleton lease, so a standby node keeps its timers but does
 * no work. The config, the stopping flag, the evt counter and the pending-task tokens are shared
 * between the callback threads and the executor.
 */
package z9.drivers.dbmaint;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import z9.brand.BrandedHooksSingleton;
import z9.config.ArchiveConfig;
import z9.config.BackupConfig;
import z9.config.BackupFrequency;
import z9.config.CloneConfig;
import z9.config.CloneConfigIO;
import z9.config.DbMaintenanceDriverConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.RestartDaemonTask;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.admindialect.AdminDialect;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.TrackingThreadFactory;
import z9.license.LicenseFacade;
import z9.license.SystemFingerprinter;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.api.LicenseContent;
import z9.om.cred.Cred;
import z9.om.cred.CredDisabledReason;
import z9.om.cred.CredHolderDisabledReason;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.dev.Dev;
import z9.om.dev.DevConfig;
import z9.om.dev.DevPlatform;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.om.sync.SyncDestinationType;
import z9.platform.DevPlatformMgr;
import z9.presentation.StringFormatter;
import z9.tools.Z9Archive;
import z9.tools.Z9Restore;
import z9.util.Dates;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Threads;
import z9.util.UnobfuscatedLoggerFactory;
import z9.validation.DeleteValidationSuppressor;
import z9.xml.CredHolderRef;
import z9.xml.CredRef;
import z9.xml.DevRef;
import z9.xml.EncryptionKeyRefRef;

/**
 * Driver which does routine database maintenance:
 * periodic backups, archiving, disabling expired creds and credholders,
 * truncating notification queues and cleaning up sync states.
 */
@Obfuscate
public class DbMaintenanceDriver extends DriverBase
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger( DbMaintenanceDriver.class
												, "z9.drivers.dbmaint", "DbMaintenanceDriver");

	public static final DevPlatform PLATFORM = DevPlatform.CORE;

	public static final String NAME = "DB Maintenance Driver";

	/**
	 * Cache key under which DriverSingletonManager holds the lease; nodes sharing the
	 * coordinator's distributed cache compete for this one key, and only the holder passes
	 * isSingletonActive.
	 */
	private static final String SINGLETON_LEASE_KEY = "z9:driver:singleton:dbmaint";
	/**
	 * The lease lapses after 30 seconds and is renewed every 10, so the holder gets three renewal
	 * attempts inside one timeout window.
	 */
	private static final int SINGLETON_LEASE_TIMEOUT_SECONDS = 30;
	private static final int SINGLETON_LEASE_RENEW_INTERVAL_SECONDS  = 10;


	/**
	 * Replaced as a whole by DbMaintenanceDriverConfigChangedRunnable and volatile, so tasks and
	 * callbacks on other threads read the newest instance; code that reads it several times in one
	 * step can see two instances if a reload lands in between.
	 */
	protected volatile DbMaintenanceDriverConfig config;

	private volatile AdminDialect adminDialect;

	/**
	 * The daemon's thread group, kept so the restart thread started after a restore belongs to it.
	 */
	private volatile ThreadGroup threadGroup;

	/**
	 * Kept for healthCheck, which inspects the executor together with the factory that made its
	 * threads.
	 */
	private TrackingThreadFactory executorThreadFactory;
	/**
	 * The scheduler every task of this driver runs on; it is null until runLicensed builds it, so
	 * backupDbNow, onEvts and the other submit paths depend on start having happened.
	 */
	private volatile ScheduledExecutorService executor;

	/**
	 * Set once by stop; tasks and callbacks read it through shouldSkipWork, and it is also handed
	 * to every Z9Archive call.
	 */
	private final AtomicBoolean stopping = new AtomicBoolean();

	/**
	 * Null until runLicensed creates it; isSingletonActive treats null as active.
	 */
	private volatile DriverSingletonManager singletonManager;

	/**
	 * Built from the backup config's filename pattern; it both names new backup files and parses
	 * existing names when old backups are pruned, and a config reload rebuilds it.
	 */
	private volatile DateFormat backupFilenameFormat;

	private StringFormatter stringFormatter;
	/**
	 * Database language read at start; together with stringFormatter it is passed to every
	 * Z9Archive.
	 */
	private String language;


	/////////////////////////////////////////////////////////////////////////////
	// Database Maintenance Settings Constants
	/////////////////////////////////////////////////////////////////////////////

	// CHECKSTYLE:OFF

	// How often to archive audits
	private static final int ARCHIVE_AUDITS_INTERVAL = 60 * 60 * 1000; 			//	one hour

	// How often to archive incidents
	private static final int ARCHIVE_INCIDENTS_INTERVAL = 60 * 60 * 1000; 		//	one hour

	// How often to archive sync evts
	private static final int ARCHIVE_SYNC_EVTS_INTERVAL = 60 * 60 * 1000; 		//	one hour

	// How often to archive report runs
	private static final int ARCHIVE_REPORT_RUNS_INTERVAL = 60 * 60 * 1000; 	//	one hour

	// How often to check for the expiration of creds.
	// When creds expire they have their enabled flag set to false and their disabled-reason is set to EXPIRED.
	private static final int DISABLE_EXPIRED_CREDS_INTERVAL = 60 * 60 * 1000; 	//	one hour

	// How often to check for the expiration of credholders
	// When credholders expire they have their enabled flag set to false and their disabled-reason is set to EXPIRED.
	private static final int DISABLE_EXPIRED_CRED_HOLDERS_INTERVAL = 60 * 60 * 1000;	 // one hour


	// The minimum delay in milliseconds before the next disable expired creds / credholders process
	private static final int MINIMUM_DISABLE_EXPIRED_CREDS_DELAY = 1000;
	/**
	 * Both floors are 1000 ms: an expiry already in the past gives a zero or negative delay, which
	 * is raised to this minimum.
	 */
	private static final int MINIMUM_DISABLE_EXPIRED_CRED_HOLDERS_DELAY = 1000;

	/**
	 * Each disable run handles at most 1000 rows. If 1500 creds are overdue, the first run
	 * disables 1000; the next expiry query then returns a past date, so the follow-up run is
	 * queued after the 1000 ms floor and takes the remaining 500.
	 */
	private static final int MAX_DISABLE_EXPIRED_CREDS_BATCH_SIZE = 1000;
	private static final int MAX_DISABLE_EXPIRED_CRED_HOLDERS_BATCH_SIZE = 1000;

	// How often to clean up the notification queues of old notifications
	// (the maximum number of notifications is settable in the DbMaintenanceDriverConfig)
	private static final int TRUNCATE_NOTIFICATION_QUEUES_INTERVAL = 60 * 60 * 1000; 	//	one hour


	// How often to cleanup expired priv bindings: once a day.
	private static final int DELETE_EXPIRED_PRIV_BINDINGS_INTERVAL = 24 * 60 * 60 * 1000;

	// The max age of expired priv bindings after which they will be deleted: one year.
	private static final long MAX_EXPIRED_PRIV_BINDING_AGE = 365L * 24L * 60L * 60L * 1000L;

	// The batch size for the deletion of expired priv bindings.
	private static final int MAX_DELETE_EXPIRED_PRIV_BINDINGS_BATCH_SIZE = 1000;

	// This is the number of days before expiration when the expiring license event will be generated.
	private static final long RENEWABLE_LICENSE_WARNING_THRESHOLD_DAYS = 30L;
	// This is the number of days in milliseconds.
	private static final long RENEWABLE_LICENSE_WARNING_THRESHOLD_MILLIS = RENEWABLE_LICENSE_WARNING_THRESHOLD_DAYS * 24L * 60L * 60L * 1000L;

	// CHECKSTYLE:ON


	/**
	 * Basically do nothing in the constructor. Instead, put all initialization code in
	 * {@link DbMaintenanceDriver#run(Z9DaemonGlobals, ThreadGroup)}
	 */
	public DbMaintenanceDriver()
	{
		super(logger);
    }


	/********************************************************************************************************
	 * 														Initialization
	 ********************************************************************************************************/


	/**
	 * Called upon daemon starting
	 */
	@Override
	public void run( Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup ) throws Exception
	{
		// Both platform checks run before any state is set up; runLicensed is reached only if
		// neither throws.
		LicenseFacade.verifyDevPlatformForDriver( PLATFORM );
		DevPlatformMgr.verifyDevPlatformsContains( PLATFORM );

		runLicensed( daemonGlobals, threadGroup );
	}


	/**
	 * The start behind the license and platform checks of {@link #run(Z9DaemonGlobals, ThreadGroup)}
	 */
	void runLicensed( Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup ) throws Exception
	{
		// daemonGlobals and dbFacade are inherited fields; they must be set before any session is
		// opened below.
		this.daemonGlobals = daemonGlobals;
		dbFacade = new DbFacade( logger, daemonGlobals );
		adminDialect = daemonGlobals.dbMgr.getAdminDialect();
		this.threadGroup = threadGroup;

		// Start the singleton manager. Use the shared distributed cache from the coordinator.
		singletonManager = new DriverSingletonManager(
				NAME,
				daemonGlobals.driverCoordinator.getDistributedCache(),
				SINGLETON_LEASE_KEY,
				SINGLETON_LEASE_TIMEOUT_SECONDS,
				SINGLETON_LEASE_RENEW_INTERVAL_SECONDS
		);
		// The lease manager starts before the config is read; if the lease is not yet held, the
		// driver still schedules everything but each task returns early until the lease is won.
		singletonManager.start();

		long start = System.currentTimeMillis();
		logger.info( String.format("Starting %s", NAME ) );

		if (!isSingletonActive())
			logger.info( NAME + ": singleton lease not yet acquired, starting in standby" );


        //////////////////////////////////////////////////////////////////////////////////////////
        // Get Configuration from the database
        //////////////////////////////////////////////////////////////////////////////////////////

		Session session = dbFacade.openSession();


		// A missing config aborts start-up with an exception; the session is closed either way,
		// before the language feeds the StringFormatter.
		try
		{
			// Read DbMaintenanceDriverConfig
			config = Z9DaemonConfigIO.getDriverConfig( daemonGlobals.daemonConfig
													, daemonGlobals.commandLine
													, dbFacade.getDbMgr().getObjectModel()
													, session, DbMaintenanceDriverConfig.class );
			if ( config ==  null )
				throw new NullPointerException( "No DbMaintenanceDriverConfig" );

			// Get language
			language = dbFacade.getLanguage( session );
		}
		finally
		{
			dbFacade.closeSession( session );
		}

		stringFormatter = StringFormatter.INSTANCE( language );

		// Config values are logged at DEBUG here; a later reload logs them at INFO.
		logDbMaintenanceDriverConfig( config, Level.DEBUG );


		//////////////////////////////////////////////////////////////////////////////////////////
		// Initialize folders for backups, archives
		//////////////////////////////////////////////////////////////////////////////////////////

		if ( config.getBackupConfig() != null
				&& !NullSafe.isNullOrBlank( config.getBackupConfig().getBackupFolder() ) )
		{
			// Each configured folder is created up front when missing, and a failing mkdirs is
			// only logged while start-up continues. Backup, evt, audit, incident and report run
			// folders follow the same pattern, each only when its config and a non-blank path are
			// present.
			File		folder;
			folder = new File( config.getBackupConfig().getBackupFolder() );
			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}
		}


		if ( config.getEvtArchiveConfig() != null
				&& !NullSafe.isNullOrBlank( config.getEvtArchiveConfig().getFolder() ) )
		{
			File		folder;
			folder = new File( config.getEvtArchiveConfig().getFolder() );
			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}
		}


		if ( config.getAuditArchiveConfig() != null
				&& !NullSafe.isNullOrBlank( config.getAuditArchiveConfig().getFolder() ) )
		{
			File		folder;
			folder = new File( config.getAuditArchiveConfig().getFolder() );
			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}
		}


		if ( config.getIncidentArchiveConfig() != null
				&& !NullSafe.isNullOrBlank( config.getIncidentArchiveConfig().getFolder() ) )
		{
			File		folder;
			folder = new File( config.getIncidentArchiveConfig().getFolder() );
			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}
		}


		if ( config.getReportRunArchiveConfig() != null
				&& !NullSafe.isNullOrBlank( config.getReportRunArchiveConfig().getFolder() ) )
		{
			File		folder;
			folder = new File( config.getReportRunArchiveConfig().getFolder() );
			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}
		}


		//////////////////////////////////////////////////////////////////////////////////////////////
		// Initialize objects before scheduling the first tasks.
		//////////////////////////////////////////////////////////////////////////////////////////////

		backupFilenameFormat = new SimpleDateFormat( config.getBackupConfig().getBackupFilenameFormat() );

		executorThreadFactory = new TrackingThreadFactory( threadGroup, "<" + NAME + ">" );
		// The scheduler is built only after the config and filename format are ready, because the
		// first queued tasks read them.
		executor = Threads.newScheduledExecutorService( executorThreadFactory, 1 );

		// Resetting the counter to -1 marks it uninitialised; the empty onEvts call that follows
		// makes the executor count all existing Evt rows once, so a backlog already above the
		// batch size triggers archiving at once instead of waiting for new evts.
		synchronized( this )
		{
			newEvtCount = -1L;
		}
		onEvts( new ArrayList<>() );

		//////////////////////////////////////////////////////////////////////////////////////////
		// Do Database Maintenance which recurs on timers
		//////////////////////////////////////////////////////////////////////////////////////////

		// Schedule next Db Backup Task
		if ( !NullSafe.equals( config.getBackupConfig().isBackup(), false ) )
			scheduleNextDbBackupTask( config.getBackupConfig().getBackupTime()
									, config.getBackupConfig().getBackupFrequency()
									, true );


		// schedule initial expired cred task
		executor.scheduleWithFixedDelay( new DisableExpiredCredsTask(), DISABLE_EXPIRED_CREDS_INTERVAL, DISABLE_EXPIRED_CREDS_INTERVAL, TimeUnit.MILLISECONDS );
		// schedule initial expired credholder task
		executor.scheduleWithFixedDelay( new DisableExpiredCredHoldersTask(), DISABLE_EXPIRED_CRED_HOLDERS_INTERVAL, DISABLE_EXPIRED_CRED_HOLDERS_INTERVAL, TimeUnit.MILLISECONDS );
		// schedule expired priv binding task, which runs in the same thread as creds and cred holders
		executor.scheduleWithFixedDelay( new DeleteExpiredPrivBindingsTask(), DELETE_EXPIRED_PRIV_BINDINGS_INTERVAL, DELETE_EXPIRED_PRIV_BINDINGS_INTERVAL, TimeUnit.MILLISECONDS );


		// Schedule archiving of evt data
		// only archive audits if there are audits
		if ( !NullSafe.equals( this.daemonGlobals.daemonConfig.getDbConfig().getNoAudits(), true ) )
			executor.scheduleWithFixedDelay( new AuditArchiveTask(), ARCHIVE_AUDITS_INTERVAL, ARCHIVE_AUDITS_INTERVAL, TimeUnit.MILLISECONDS );


		// only archive incidents if there are incidents
		if ( !NullSafe.equals( this.daemonGlobals.daemonConfig.getDbConfig().getNoIncidents(), true ) )
			executor.scheduleWithFixedDelay( new IncidentArchiveTask(), ARCHIVE_INCIDENTS_INTERVAL, ARCHIVE_INCIDENTS_INTERVAL, TimeUnit.MILLISECONDS );

		// Sync evt and report run archiving are scheduled unconditionally, while audits, incidents
		// and notification truncation are skipped when the daemon's db config sets the matching
		// no-flag to true. The backup chain above starts unless isBackup is explicitly false, so a
		// null flag means on. Each fixed-delay task first runs one full interval after start, not
		// at once.
		executor.scheduleWithFixedDelay( new SyncEvtArchiveTask(), ARCHIVE_SYNC_EVTS_INTERVAL, ARCHIVE_SYNC_EVTS_INTERVAL, TimeUnit.MILLISECONDS );


		executor.scheduleWithFixedDelay( new ReportRunArchiveTask(), ARCHIVE_REPORT_RUNS_INTERVAL, ARCHIVE_REPORT_RUNS_INTERVAL, TimeUnit.MILLISECONDS );


		// Schedule truncation of notification queues
		// only truncate the queues if there are notifications
		if ( !NullSafe.equals( this.daemonGlobals.daemonConfig.getDbConfig().getNoNotifications(), true ) )
			executor.scheduleWithFixedDelay( new TruncateNotificationQueuesTask(), TRUNCATE_NOTIFICATION_QUEUES_INTERVAL, TRUNCATE_NOTIFICATION_QUEUES_INTERVAL, TimeUnit.MILLISECONDS );



		//////////////////////////////////////////////////////////////////////////////////////////
		// Do Database initial cleanup
		//////////////////////////////////////////////////////////////////////////////////////////

		try
		{ scheduleNextDisableExpiredCredsTask(); }
		catch ( Exception e )
		{ logger.error( e, e ); }


		// These initial calls query the earliest expiry on the starting thread and queue one-shot
		// tasks beside the hourly fixed-delay ones; a query failure is logged and leaves only the
		// hourly run. Each call records its task as the current token, and only that task
		// continues the chain.
		try
		{ scheduleNextDisableExpiredCredHoldersTask(); }
		catch ( Exception e )
		{ logger.error( e, e ); }


		// Orphaned sync states are searched once at start; later cleanups come only from deleted
		// devs seen in onDbChanges.
		try
		{ executor.submit( new FindAndClearOrphanedSyncStatesTask() ); }
		catch ( Exception e )
		{ logger.error( e, e ); }


		//////////////////////////////////////////////////////////////////////////////////////////
		// Schedule a check that the license will not expire soon and warn about this
		//////////////////////////////////////////////////////////////////////////////////////////

		try
		{
			// The license check chain starts only when a renewable trial date exists at start;
			// from then on the task reschedules itself for each midnight.
			if ( hasRenewableLicense() )
			{
				logger.info( "hasRenewableLicense, submitting CheckRenewableLicenseExpirationTask" );

				executor.submit( new CheckRenewableLicenseExpirationTask() );
			}
		}
		catch ( Exception e )
		{ logger.error( e, e ); }

		logger.info( String.format("Started %s in %s", NAME, Logging.formatElapsedTime( start ) ) );
    }


    /********************************************************************************************************
     *
     * 												db changes
     *
     ********************************************************************************************************/


	/**
	 * Looks for changes to the DbMaintenanceDriverConfig, Creds, CredHolders and deleted Devs.
	 */
	@Override
	public void onDbChanges( List<DbChange> changes )
	{
		// A node in standby or stopping drops the whole batch, config changes included.
		if (shouldSkipWork()) return;

		boolean dbMaintenanceDriverConfigChanged = false;
		boolean credChanged = false;
		boolean credHolderChanged = false;
		Set<Integer> deletedDevUnids = new HashSet<>();
		// One pass only sets flags and collects unids, so many changes of one kind still lead to a
		// single submitted task per kind. Config, Cred and CredHolder match by exact class; devs
		// match any Dev subclass and only on DELETE.
		for ( DbChange change: changes )
		{
			if ( change.clazz == DbMaintenanceDriverConfig.class )
			{
				dbMaintenanceDriverConfigChanged = true;
				continue;
			}

			if ( change.clazz == Cred.class )
			{
				credChanged = true;
				continue;
			}


			if ( change.clazz == CredHolder.class )
			{
				credHolderChanged = true;
				continue;
			}


			if ( Dev.class.isAssignableFrom( change.clazz ) && change.op == DbChangeOp.DELETE )
			{
				deletedDevUnids.add( change.unid );
				continue;
			}
		}

		// If configuration changed must reload it
		if ( dbMaintenanceDriverConfigChanged )
		{
			logger.info( "dbMaintenanceDriverConfigChanged" );
			// The reload, with its database read, is handed to the executor so this callback
			// returns without touching the database.
			executor.submit( new DbMaintenanceDriverConfigChangedRunnable() );
		}


		// If creds changed, reset the timer for the next expired cred process
		if ( credChanged )
		{
			// Any Cred change reschedules, not only an expiry change; the new task becomes the
			// current token, and an earlier pending task still runs its batch but does not
			// continue the chain.
			executor.submit( () -> { try
				{ scheduleNextDisableExpiredCredsTask(); }
				catch ( Exception e )
				{ logger.error( e, e ); }
			} );
		}


		// If credholders changed, reset the timer for the next expired credholder process
		if ( credHolderChanged )
		{
			executor.submit( () -> { try
				{ scheduleNextDisableExpiredCredHoldersTask(); }
				catch ( Exception e )
				{ logger.error( e, e ); }
			} );
		}


		// If devs were deleted, cleanup orphaned sync states in any synchs
		if ( !deletedDevUnids.isEmpty() )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "!deletedDevUnids.isEmpty(), submitting ClearOrphanedSyncStatesTask" );

			// A fresh set is built on each call and handed over whole, so the task is its only
			// user.
			executor.submit( new ClearOrphanedSyncStatesTask( deletedDevUnids ) );
		}
	}



	/**
	 * Reloads the DbMaintenanceDriverConfig and reschedules the backup if needed
	 */
	private final class DbMaintenanceDriverConfigChangedRunnable implements Runnable
	{
		/**
		 * Snapshots the old backup flag and time, reloads the config, reruns evt archiving, and
		 * schedules a new backup chain only when flag or time differ. The old chain stays queued:
		 * its pending DbBackupTask sees the new time or the off flag when it fires and cancels
		 * itself. Example: moving the time from 02:00 to 03:00 with backups on queues a 03:00
		 * task, and the waiting 02:00 task cancels.
		 */
		@Override
		public void run()
		{
			// Keep track of previous settings so we know if we need to reschedule or not
			BackupConfig backupConfig = config.getBackupConfig();
			// A null isBackup counts as on, matching the check in runLicensed.
			boolean prevBackup = !NullSafe.equals( backupConfig.isBackup(), false );
			Time prevBackupTime = backupConfig.getBackupTime();

            Session session = dbFacade.openSession();
            try
            {
                // reload config
                logger.info( "Reloading DbMaintenanceDriverConfig from db" );
                config = Z9DaemonConfigIO.getDriverConfig( daemonGlobals.daemonConfig
														, daemonGlobals.commandLine
														, dbFacade.getDbMgr().getObjectModel()
														, session, DbMaintenanceDriverConfig.class );
                if ( config == null )
                    throw new NullPointerException( "No DbMaintenanceDriverConfig" );
				backupConfig = config.getBackupConfig();

                // Log out changes
                logDbMaintenanceDriverConfig( config, Level.INFO );
            }
            finally
            { dbFacade.closeSession( session ); }

			// since evt archive threshold may have changes (up or down),
			// run it to re-calculate
			scheduleEvtArchiveTask();

			// Only reschedule if the backup time or backup flag has changed
			if ( prevBackupTime == backupConfig.getBackupTime()
				&& NullSafe.equals( prevBackup, !NullSafe.equals( config.getBackupConfig().isBackup(), false ) ) )
			{
				logger.info( String.format( "prevBackupTime == config.getBackupTime() %s %s, not scheduling", prevBackupTime, backupConfig.getBackupTime() ) );
			}
			else
			{
				// The time check compares the Time references with ==; if a reload yields a new
				// Time object of equal value, this branch still schedules, and the pending task,
				// comparing the same way, cancels itself, so one chain remains.
				logger.info( String.format( "prevBackupTime != config.getBackupTime() %s %s, scheduling", prevBackupTime, backupConfig.getBackupTime() ) );

				if ( !NullSafe.equals( config.getBackupConfig().isBackup(), false ) )
					scheduleNextDbBackupTask( backupConfig.getBackupTime()
											, backupConfig.getBackupFrequency()
											, true );
			}

			// The filename format is replaced last; with a changed pattern, existing backups named
			// by the old pattern no longer parse and are left out of pruning.
			backupFilenameFormat = new SimpleDateFormat( backupConfig.getBackupFilenameFormat() );
		}
	}


	/**
	 * Checks the level first so nothing is built when it is disabled. A negative evt archive
	 * maxCount gets a note, e.g. -1 prints archiveEvtMaxCount: -1 (no limit).
	 */
	private static void logDbMaintenanceDriverConfig( DbMaintenanceDriverConfig config, Level level )
	{
		if ( !logger.isEnabled( level ) )
			return;


        BackupConfig		backupConfig;
        backupConfig = config.getBackupConfig();
        logger.log( level, "backup: " + backupConfig.isBackup() );
        logger.log( level, "backupFrequency: " + backupConfig.getBackupFrequency() );
        logger.log( level, "backupFolder: " + backupConfig.getBackupFolder() );
        logger.log( level, "backupFilenameFormat: " + backupConfig.getBackupFilenameFormat() );
        logger.log( level, "maxBackupsToKeep: " + backupConfig.getMaxBackupsToKeep() );
        logger.log( level, "backupTime: " + backupConfig.getBackupTime() );
        logger.log( level, "encryptBackups: " + backupConfig.isEncryptBackups() );

        ArchiveConfig		archiveConfig;
        archiveConfig = config.getEvtArchiveConfig();
        logger.log( level, "archiveEvtMaxCount: " + archiveConfig.getMaxCount() + (archiveConfig.getMaxCount() < 0 ? " (no limit)" : "") );
        logger.log( level, "archiveEvtMaxRetentionDays: " + archiveConfig.getMaxRetentionDays() );
        logger.log( level, "archiveFolder: " + archiveConfig.getFolder() );
        logger.log( level, "maxArchiveFilesToKeep: " + archiveConfig.getMaxFilesToKeep() );
        logger.log( level, "maxArchiveFileSize: " + archiveConfig.getMaxFileSize() );
        logger.log( level, "archiveBatchSize: " + archiveConfig.getBatchSize() );
        logger.log( level, "archiveFilename_Current: " + archiveConfig.getFilename_Current() );
        logger.log( level, "archiveFilenameFormat_Rolling: " + archiveConfig.getFilenameFormat_Rolling() );
        logger.log( level, "archiveInPresentationFormat: " + archiveConfig.isUsePresentationFormat() );

	}



	////////////////////////////////////////////////////////////////////////////////////////////////
	// Skip-work check
	////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean isSingletonActive() {
		// The field is read once into a local so the null check and the call use the same manager;
		// before runLicensed creates it the driver counts as active.
		DriverSingletonManager mgr = singletonManager;
		return mgr == null || mgr.isActive();
	}

	/**
	 * Every task and callback calls this first; true once stop has begun or while another node
	 * holds the lease.
	 */
	private boolean shouldSkipWork() {
		return stopping.get() || !isSingletonActive();
	}


    /********************************************************************************************************
     *
     * 												System Events
     *
     ********************************************************************************************************/


	/**
	 * Called on shutdown.
	 * clean up everything that DbMaintenanceDriver::run() set up
	 */
	@Override
	public void stop()
	{
		// getAndSet makes stop run once, and a second call returns at once. The flag is set before
		// shutdown, so a task still running sees stopping and does not reschedule.
		if ( stopping.getAndSet( true ) )
			return;

		long start = System.currentTimeMillis();
		logger.info( String.format("Stopping %s...", NAME ) );

		try
        {
			if ( executor != null )
			{
            	if (logger.isDebugEnabled() )
            		logger.debug( "shutting down scheduledExecutorService" );

            	// shutdownNow drops queued and delayed tasks and interrupts the running one, so a
            	// pending backup or license check is discarded rather than run.
            	executor.shutdownNow();
			}
       }
       catch (Exception e)
       { logger.warn(e, e); }

		// The lease manager is stopped after the executor was told to shut down; a failure in
		// either step is logged and does not block the other.
		try
		{
			if ( singletonManager != null )
				singletonManager.stop();
		}
		catch ( Exception e )
		{ logger.warn( "Error stopping singleton manager: " + e, e ); }

 		logger.info( String.format("Stopped %s in %s.", NAME, Logging.formatElapsedTime( start ) ) );
	}


	@Override
	public void join( int millis ) throws InterruptedException
    {
		// join is only valid after stop; calling it first throws IllegalStateException.
		if ( !stopping.get() )
			throw new IllegalStateException("Not stopping");

		if ( executor != null )
		{
        	// A wait of 0 becomes 5000 ms instead of an unbounded wait; a timeout only logs a
        	// warning and returns.
        	if ( !executor.awaitTermination( millis == 0 ? 5000 : millis, TimeUnit.MILLISECONDS ) )
				logger.warn( String.format( "executor did not terminate in %d milliseconds", millis ) );
		}
    }


	/********************************************************************************************************
	 *
	 * 												backupNow
	 *
	 ********************************************************************************************************/


	/**
	 * Performed on demand by the application user at any time
	 *
	 */
	public Future<File> backupDbNow()
	{
		logger.info( "backupNow" );

        // An unscheduled task: no time or frequency and no rescheduling, so it skips the cancel
        // and day checks but still prunes before and after. The Future yields the backup file,
        // null on a standby or stopping node, or fails with the task's exception.
        return executor.submit( new DbBackupTask( null, null, false, false ) );
	}

	public Future deleteDbBackup( String filename )
	{
		logger.info( "deleteDbBackup" );

		// Path checks and deletion happen on the executor; failures surface through the returned
		// Future.
		return executor.submit( new DeleteDbBackupTask( filename ) );
	}

	public Future restoreDbBackup( String filename, Class dontStopDriverClassSynchronously )
	{
		logger.info( "restoreDbBackup" );

		// The class argument is passed through to the coordinator's pre-restore notice; a
		// successful restore ends in a daemon restart.
		return executor.submit( new RestoreDbBackupTask( filename, dontStopDriverClassSynchronously ) );
	}


	/********************************************************************************************************
     *
     * 												database maintenance
     *
     ********************************************************************************************************/



	////////////////////////////////////////////////////////////////////////////////////////////////
	// Database Backup
	////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Perform database backup, both on schedule and ones that will be run on demand
	 */
	final class DbBackupTask implements Callable<File>
	{
		/**
		 * The scheduled backupTime. This is so if it changes while the backup is pending, we know the current one will be out of date.
		 */
		@CheckForNull
		private final Time backupTime;

		/**
		 * How often the scheduled backup is performed
		 */
		@CheckForNull
		private final BackupFrequency backupFrequency;

		/**
		 * If true, this will schedule the next backup after it finishes.
		 *
		 */
		private final boolean reschedule;

		/**
		 * If true, this backup was originally scheduled. If false, this backup was initiated by the admin.
		 */
		private final boolean scheduled;

		private DbBackupTask( @CheckForNull Time backupTime, @CheckForNull BackupFrequency backupFrequency, boolean reschedule, boolean scheduled )
		{
			this.backupTime = backupTime;
			this.reschedule = reschedule;
			this.backupFrequency = backupFrequency;
			this.scheduled = scheduled;
		}


		/**
		 * Order inside: skip check, then for scheduled runs the time, flag and frequency gates,
		 * then prune, back up and prune again. With maxBackupsToKeep 5 and five files present, the
		 * first prune deletes nothing, the backup makes six, and the second prune removes the
		 * oldest, leaving five.
		 */
		public File call() throws Exception
		{
			// Set when a changed backup time or backups turned off cancel this task; its chain then ends.
			boolean cancelled = false;
			try
			{
				// Returning here still reaches the finally, so a standby node keeps its backup
				// chain and checks the lease again at the next backup time; only the stopping flag
				// ends the chain there.
				if ( shouldSkipWork() )
					return null;


				if ( scheduled )
				{
					// if backupTime has changed since scheduling this task,
					// cancel this task and wait for a new one to be scheduled
					if ( backupTime != null
							&& backupTime != config.getBackupConfig().getBackupTime() )
					{
						logger.info( String.format( "backupTime %s no longer matches config backup time %s, cancelling db backup",
								backupTime, config.getBackupConfig().getBackupTime() ) );
						cancelled = true;
						return null;
					}


					// only go through with the backup if it is turned on
					// this is needed because a scheduled backup can happen and then backups can be turned off
					// while the backup task is still out there waiting to process
					if ( NullSafe.equals( config.getBackupConfig().isBackup(), false ) )
					{
						// Only an explicit false cancels here too; a null flag lets the backup go
						// on.
						logger.info( "backup is false, cancelling db backup" );
						cancelled = true;
						return null;
					}


					// For WEEKLY and MONTHLY backups, skip the backup if the current day
					// does not match the configured frequency day.
					if ( backupFrequency != null )
					{
						// WEEKLY backs up only on Sunday and MONTHLY only on day 1, in the JVM's
						// default time zone used by new DateTime(). Other days return without a
						// backup, but cancelled stays false, so the finally still queues the next
						// attempt at the backup time. Example: a WEEKLY chain fires at each backup
						// time and backs up only when getDayOfWeek returns 7.
						switch (backupFrequency)
						{
							case WEEKLY:
								int dayOfWeek = new DateTime().getDayOfWeek();
								if ( dayOfWeek != DateTimeConstants.SUNDAY )
								{
									logger.info( "backupFrequency=" + backupFrequency
											+ ", dayOfWeek=" + dayOfWeek
											+ ", skipping db backup" );
									return null;
								}
								break;

							case MONTHLY:
								int dayOfMonth = new DateTime().getDayOfMonth();
								if ( dayOfMonth != 1 )
								{
									logger.info( "backupFrequency=" + backupFrequency
											+ ", dayOfMonth=" + dayOfMonth
											+ ", skipping db backup" );
									return null;
								}
								break;

							default:
								break;
						}
					}
				}


				// Pruning also runs before the backup, so a lowered maxBackupsToKeep takes effect
				// even if the backup then fails.
				executeDeleteOldDbBackups();
				File path = executeDbBackup();
				executeDeleteOldDbBackups();

				return path;
			}
			catch ( DbInMemoryBackupException e )
			{
				// The in-memory case is logged at info without stack trace and rethrown as is, so
				// a backupDbNow caller sees DbInMemoryBackupException as the Future's cause; other
				// failures are wrapped in RuntimeException.
				logger.info( e );

				throw e;
			}
			catch ( Exception e )
			{
				logger.error( e, e );

				throw new RuntimeException( e );
			}
			finally
			{
				// Rescheduling sits in finally, so a skipped day or a failure still queues the next
				// attempt. A cancelled task ends its chain, since the config change that cancelled it
				// scheduled a new one where backups are on. On-demand backups pass reschedule false
				// and never chain.
				if ( reschedule
					&& !cancelled
					&& !stopping.get() )
				{
					// Reuses this task's own time and frequency; a changed config time is handled
					// by the cancel path above, which never reaches this call.
					scheduleNextDbBackupTask( backupTime, backupFrequency, reschedule );
				}
			}
		}
	}


	/**
	 * Deletes one named backup on the executor; unlike backups, a standby or stopping node fails
	 * the Future with a stopping error instead of returning quietly.
	 */
	final class DeleteDbBackupTask implements Runnable
	{
		private final String filename;

		private DeleteDbBackupTask( String filename )
		{
			this.filename = filename;
		}

		public void run()
		{
			try
			{
				if ( shouldSkipWork() )
                    throw new RuntimeException("stopping");

				executeDeleteDbBackup( filename );
			}
			catch ( Exception e )
			{
				logger.error( e, e );

				throw new RuntimeException( e );
			}
		}
	}


	/**
	 * An InvalidKeyException is logged by message only, without stack trace; every failure reaches
	 * the Future wrapped in RuntimeException.
	 */
	final class RestoreDbBackupTask implements Runnable
	{
		private final String filename;
		private final Class dontStopDriverClassSynchronously;

		private RestoreDbBackupTask( String filename, Class dontStopDriverClassSynchronously )
		{
			this.filename = filename;
			this.dontStopDriverClassSynchronously = dontStopDriverClassSynchronously;
		}

		public void run()
		{
			try
			{
				if ( shouldSkipWork() )
                    throw new RuntimeException("stopping");

				executeRestoreDbBackup( filename, dontStopDriverClassSynchronously );
			}
			catch ( InvalidKeyException e )
			{
				logger.error( e );

				throw new RuntimeException( e );
			}
			catch ( Exception e )
			{
				logger.error( e, e );

				throw new RuntimeException( e );
			}
		}
	}


	/**
	 * Thrown by executeDbBackup when the admin dialect reports an in-memory-only database;
	 * DbBackupTask logs it at info instead of error.
	 */
	static class DbInMemoryBackupException extends Exception
	{
		public DbInMemoryBackupException()
		{}
	} // DbInMemoryBackupException


	/**
	 * Names the file by formatting the current time with backupFilenameFormat, creates the folder
	 * if needed, lets the admin dialect write the backup and records a BACKUP or BACKUP_FAILED
	 * evt. With encryption on, key material comes from SystemFingerprinter for this node's uuid;
	 * otherwise null is passed. The remote mirror only changes the evt code and never fails the
	 * backup.
	 */
	private File executeDbBackup() throws Exception
	{
		logger.info( "executeDbBackup" );

        File                    folder;
		BackupConfig			backupConfig;

		backupConfig = config.getBackupConfig();
		folder = new File( backupConfig.getBackupFolder() );
		String filename = backupFilenameFormat.format( new Date() );
		File path = new File( folder, filename );

		try
		{
			// The in-memory check sits inside the try, so this case too saves a BACKUP_FAILED evt
			// before DbBackupTask sees the exception.
			if ( adminDialect.isInMemoryOnly() )
				throw new DbInMemoryBackupException();

			if ( !folder.exists() )
			{
				if ( !folder.mkdirs() )
					logger.error( "Error creating folder: " + folder.getAbsolutePath() );
			}

			logger.info( "Backing up to: " + path.getAbsolutePath() );

			adminDialect.backupDatabase( path.getAbsolutePath(), backupConfig.isEncryptBackups(),
						backupConfig.isEncryptBackups() ?
							SystemFingerprinter.read( null, daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid(),
								BrandedHooksSingleton.INSTANCE.getLicenseHandler() )
							: null );

			logger.info( "Backed up to: " + path.getAbsolutePath() );
		}
		catch (Exception e)
		{
			// Saving the failure evt has its own guard so an error there cannot replace the
			// original exception rethrown below.
			try
			{ dbFacade.saveEvt( "", new EvtBuilder( EvtCode.BACKUP_FAILED ).evtDevRef( daemonGlobals.getEvtDevRef() ).data( filename ) ); }
			catch (Exception ex)
			{ logger.error( ex, ex ); }

			throw e;
		}

		// The success evt is saved outside the try; if saving it throws, the backup file stays on
		// disk but the task reports failure.
		dbFacade.saveEvt( "", new EvtBuilder( EvtCode.BACKUP ).evtDevRef( daemonGlobals.getEvtDevRef() ).data( filename ) );


		// Mirror to remote if enabled
		if ( NullSafe.equals( backupConfig.getEnableRemoteMirror(), true ) )
		{
			{
				boolean		success;
				// mirrorBackup_Remote returns false instead of throwing, so the outcome becomes a
				// MIRROR_BACKUP_REMOTE or MIRROR_BACKUP_REMOTE_FAILED evt and the local path is
				// still returned.
				success = mirrorBackup_Remote( path );
				dbFacade.saveEvt( "", new EvtBuilder( success ? EvtCode.MIRROR_BACKUP_REMOTE : EvtCode.MIRROR_BACKUP_REMOTE_FAILED ).evtDevRef( daemonGlobals.getEvtDevRef() ).data( filename ) );
			}
		}


		return path;
	}


	/**
	 * RemoteMirror is built from the backup config; with the throw flag true, an error it raises
	 * lands in the catch here, is logged as a warning and becomes false.
	 */
	private boolean mirrorBackup_Remote( @NonNull File path )
	{
		BackupConfig			backupConfig;
		backupConfig = config.getBackupConfig();

		try
		{
			// Send to appropriate remote location(s)
			RemoteMirror.forBackupConfig( backupConfig )
				// throw is true so that a remote failure is reported to the caller
				.mirrorBackup( path, true );

			return true;
		}
		catch (Exception e)
		{
			logger.warn(e,e);

			return false;
		}
	}


    /**
     * Lists the backup folder and keeps only entries whose names parse with backupFilenameFormat,
     * sorted oldest first by parsed date. A missing folder or a non-directory gives an empty list,
     * so pruning deletes nothing. Names that do not parse are skipped and never pruned;
     * DateFormat.parse reads from the start of the name and need not consume all of it, so
     * trailing text does not exclude a file.
     */
    private List<File> listBackupFilesByDate()
    {
        File folder = new File( config.getBackupConfig().getBackupFolder() );
        if ( !folder.exists() )
        {
            logger.warn( String.format("Folder does not exist: %s", folder.getAbsolutePath() ) );
            return new ArrayList<>();
        }

        if ( !folder.isDirectory() )
        {
        	logger.warn( String.format("Folder is not a folder: %s", folder.getAbsolutePath() ) );
        	return new ArrayList<>();
        }

        final Map<File, Date> map = new HashMap<>();

		File[] directoryListing = folder.listFiles();
		// listFiles returns null on an I/O error; that is treated like an empty folder.
		if ( directoryListing == null )
			directoryListing = new File[0];
        for ( File f : directoryListing )
        {
            final String filename = f.getName();
            if ( logger.isTraceEnabled() )
            	logger.trace( "Unsorted backup file: " + filename );

            final Date date;
            try
            { date = backupFilenameFormat.parse( filename ); }
            catch ( ParseException e )
            {
                logger.warn( String.format( "listBackupFilesByDate: Unable to parse backup filename %s: %s", filename, e ) );
                continue;
            }

            map.put( f, date );
        }

        final List<File> backupFiles = new ArrayList<>( map.keySet() );
        // Equal dates compare as equal and List.sort is stable, so such files keep the HashMap key
        // order they came in.
        backupFiles.sort( ( o1, o2 ) ->
        {
            final Date d1 = map.get( o1 );
            final Date d2 = map.get( o2 );
            return d1.compareTo( d2 );
        } );

        for ( final File f: backupFiles )
        {
            final String filename = f.getName();
            if ( logger.isDebugEnabled() )
            	logger.debug( "Sorted backup file: " + filename );
        }

        return backupFiles;
    }


	/**
	 * Deletes the oldest files until at most maxBackupsToKeep remain. Example: 8 parsed files and
	 * a limit of 5 give numToDelete 3, taking indexes 0 to 2 of the oldest-first list; a limit of
	 * 0 deletes every parsed backup. Directories go recursively, and an entry that cannot be
	 * deleted is logged and not retried in this run.
	 */
	private void executeDeleteOldDbBackups() {
        logger.info( "executeDeleteOldDbBackups" );

		List<File> backupFiles = listBackupFilesByDate();

		if ( logger.isDebugEnabled() )
			logger.debug( String.format( "backupFiles.size=%d maxBackupsToKeep=%d", backupFiles.size(), config.getBackupConfig().getMaxBackupsToKeep() ) );
		if ( backupFiles.size() > config.getBackupConfig().getMaxBackupsToKeep() )
		{
			int numToDelete = backupFiles.size() - config.getBackupConfig().getMaxBackupsToKeep();
			logger.info( String.format( "Deleting %d backup files", numToDelete ) );
			for ( int i = 0; i < numToDelete; i++ )
			{
				File f = backupFiles.get( i );
				logger.info( String.format( "Deleting %s", f.getName() ) );
				if ( f.isDirectory() )
				{
					try
					{
						deleteRecursively( f );

						logger.info( String.format( "Deleted directory %s", f.getName() ) );
					}
					catch ( Exception e )
					{
						logger.warn( String.format( "Unable to recursively delete directory: %s: %s", f.getName(), e ) );
					}
				}
				else if ( !f.delete() )
					logger.error( String.format( "Unable to delete file: %s", f.getName() ) );
				else
					logger.info( String.format( "Deleted file %s", f.getName() ) );
			}
		}
		else
			logger.info( "Not deleting any backups" );
	}


	/**
	 * Depth first: entries are deleted before their directory, since File.delete fails on a
	 * non-empty directory. The first failure throws and stops the walk, leaving the rest in place.
	 */
	private static void deleteRecursively( File file ) throws IOException {
		if ( file.isDirectory() )	{
			File[] entries = file.listFiles();
			if ( entries != null )	{
				for ( File entry : entries ) {
					deleteRecursively( entry );
				} // for
			} // if
		} // if

		if ( !file.delete() )
			throw new IOException( "Failed to delete " + file );
	} // deleteRecursively


    /**
     * Resolves the name against the backup folder and compares canonical paths, so a name such as
     * ../other, or one resolving to the folder itself, is rejected before anything is deleted.
     * File.delete is used directly, so only a plain file or an empty directory can be removed.
     */
    private void executeDeleteDbBackup( String filename ) throws Exception
    {
        logger.info( "executeDeleteDbBackup: " + filename );

        File                    folder;
        File                    path;

        folder = new File( config.getBackupConfig().getBackupFolder() );
        path = new File( folder, filename );

        // Canonical forms resolve . and .. and symbolic links, and Path.startsWith compares whole
        // name elements, not string prefixes, so backupsX does not count as inside backups.
        File baseDir = new File( folder, "." ).getCanonicalFile();
        File target = path.getCanonicalFile();
        if ( target.equals( baseDir ) || !target.toPath().startsWith( baseDir.toPath() ) )
        	throw new Exception( "Backup file is not inside the backup folder: " + filename );

        logger.info( "Deleting: " + path.getAbsolutePath() );
        if ( !path.delete() )
        	throw new Exception( "Failed to delete: " + path.getAbsolutePath() );

        logger.info( "Deleted: " + path.getAbsolutePath() );

    }


    /**
     * Order matters: validate the file and settings first, then warn all drivers through the
     * coordinator, then restore, then restart the daemon. A validation failure throws before any
     * driver is notified. The clone configuration is optional, and a missing file leaves it null.
     */
    private void executeRestoreDbBackup( String filename, Class dontStopDriverClassSynchronously ) throws Exception
    {
        logger.info( "executeRestoreDbBackup: " + filename );

		Z9Restore		restore;
		restore = new Z9Restore( daemonGlobals.daemonConfig, adminDialect );

		CloneConfig cloneConfig = null;
		String configPath = CloneConfigIO.getDefaultConfigurationPath( daemonGlobals.daemonConfig.getCloneConfigPathConfig() );
		if (configPath != null)	{
			try {
				cloneConfig = CloneConfigIO.read( new File( configPath ) );
			}
			catch ( FileNotFoundException fe )	{
				logger.info( "No clone configuration on this unit at: " + configPath );
			}
		}

		restore.validatePreRestore( filename, config.getBackupConfig().isEncryptBackups(),
					config.getBackupConfig().isEncryptBackups() ?
						SystemFingerprinter.read( true, false, null, daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid(),
								BrandedHooksSingleton.INSTANCE.getLicenseHandler() )
						: null, cloneConfig );

		// Notify the drivers before the restore
		daemonGlobals.driverCoordinator.onPreDbRestore( DbMaintenanceDriver.class, dontStopDriverClassSynchronously );

		restore.restore( filename, config.getBackupConfig().isEncryptBackups(),
						config.getBackupConfig().isEncryptBackups() ?
								SystemFingerprinter.read( null, daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid(),
															BrandedHooksSingleton.INSTANCE.getLicenseHandler() )
								: null, cloneConfig );

		// A separate thread in the daemon's group carries out the restart, so this task returns
		// and its Future completes.
		new Thread( threadGroup, new RestartDaemonTask( daemonGlobals ) ).start();
    }


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Archiving
	////////////////////////////////////////////////////////////////////////////////////////////////


	final class EvtArchiveTask implements Runnable
	{
		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ archiveEvts(); }
			catch ( Exception e )
			{
				logger.error( e, e );

				throw new RuntimeException( e );
			}
		}
	}


	/**
	 * The audit, incident, sync evt and report run tasks log and swallow failures; they run with
	 * scheduleWithFixedDelay, where a thrown exception would cancel all later runs.
	 */
	final class AuditArchiveTask implements Runnable
	{
		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ archiveAudits(); }
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	final class IncidentArchiveTask implements Runnable
	{
		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ archiveIncidents(); }
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	final class SyncEvtArchiveTask implements Runnable
	{
		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ archiveSyncEvts(); }
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	final class ReportRunArchiveTask implements Runnable
	{
		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ archiveReportRuns(); }
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Each archive call builds a fresh Z9Archive from the config current at that moment, so a
	 * reloaded config takes effect on the next run.
	 */
	void archiveEvts() throws Exception
	{
		Z9Archive		archiver;
		archiver = new Z9Archive( config, dbFacade, stringFormatter, language );
		archiver.archiveEvts(stopping, false);
	}

	void archiveSyncEvts() throws Exception
	{
		Z9Archive		archiver;
		archiver = new Z9Archive( config, dbFacade, stringFormatter, language );
		archiver.archiveSyncEvts(stopping, false);
	}

	void archiveAudits() throws Exception
    {
		Z9Archive		archiver;
		archiver = new Z9Archive( config, dbFacade, stringFormatter, language );
		archiver.archiveAudits(stopping, false);
    }

	void archiveIncidents() throws Exception
    {
		Z9Archive		archiver;
		archiver = new Z9Archive( config, dbFacade, stringFormatter, language );
		archiver.archiveIncidents(stopping, false);
    }

	void archiveReportRuns() throws Exception
	{
		Z9Archive		archiver;
		archiver = new Z9Archive( config, dbFacade, stringFormatter, language );
		archiver.archiveReportRuns(stopping, false);
	}


    ///////////////////////////////////////////////////////////////////////////////////////////////
	// Event Archiving ... triggered on evts and timer
    ///////////////////////////////////////////////////////////////////////////////////////////////


	@GuardedBy( "this" )
	private long newEvtCount = -1L;


	/**
	 * Counts evts toward the archive batch size and then handles encryption key evts. On the first
	 * call after start (counter -1) it adds the full Evt row count. Example: batch size 500 and
	 * 1200 rows at start: 1200 is at least 500, so the counter resets to 0 and one archive task is
	 * queued; later, 30 evts arriving at 480 bring it to 510 and queue another.
	 */
	private void onEvts_CorrectThread( @NonNull List<Evt> evts )
	{
		if (shouldSkipWork()) return;

		if ( logger.isTraceEnabled() )
			logger.trace( String.format( "onEvts(%d)", evts.size() ) );

		// First time we receive evts, set the initial value

		final boolean getInitialEvtCount;
		final long initialEvtCount;


		// The count query runs outside the monitor, so the lock is not held across database
		// access; it is taken again for the update.
		synchronized (this)
		{ getInitialEvtCount = newEvtCount < 0; }

		if ( getInitialEvtCount )
		{
			Session session = dbFacade.openSession();
			try
			{
				initialEvtCount = dbFacade.rowCount( session, Evt.class );

				if ( logger.isDebugEnabled() )
					logger.debug( String.format( "onEvts(%d), initialEvtCount=%s", evts.size(), initialEvtCount ) );
			}
			catch ( Exception e )
			{
				logger.error( String.format("onEvts(%d): %s", evts.size(), e ), e);
				// A failed count throws before the counter moves, so it stays -1 and the next call
				// counts again; the evts of this call are neither counted nor processed.
				throw new RuntimeException( e );
			}
			finally
			{ dbFacade.closeSession( session ); }
		}
		else
			initialEvtCount = 0;

		boolean scheduleEvtArchiveTask = false;

		synchronized ( this )
		{
			// Re-checked under the lock: the -1 sentinel becomes 0 before adding, so the initial
			// row count is not reduced by one.
			if ( newEvtCount < 0 )
				newEvtCount = 0;

			if ( getInitialEvtCount )
				newEvtCount += initialEvtCount;

			newEvtCount += evts.size();

			if ( newEvtCount >= config.getEvtArchiveConfig().getBatchSize() )
			{
				if ( logger.isDebugEnabled() )
					logger.debug( String.format("onEvts: newEvtCount >= config.archiveBatchSize: newEvtCount=%d, config.archiveBatchSize=%d: scheduling %s",
								newEvtCount
									, config.getEvtArchiveConfig().getBatchSize()
									, EvtArchiveTask.class.getSimpleName() ) );

				newEvtCount = 0;

				scheduleEvtArchiveTask = true;
			}
			else if ( logger.isTraceEnabled() )
				logger.trace( String.format("onEvts: newEvtCount < config.archiveBatchSize: newEvtCount=%d, config.archiveBatchSize=%d",
							newEvtCount
								, config.getEvtArchiveConfig().getBatchSize() ) );
		}

		// The archive task is queued outside the lock as a one-shot task with no delay.
		if ( scheduleEvtArchiveTask )
			scheduleEvtArchiveTask();


		// Runs after the count update for every call, including the empty start-up call, which has
		// nothing to process.
		processSpecificEvts( evts );
	}


	/**
	 * For all evts that enter the system, adds the number of new evts to a running counter and
	 * schedules evt archiving when the counter reaches the configured archive batch size
	 */
	@Override
	public void onEvts( @NonNull List<Evt> evts )
	{
		// The caller's thread only queues the list; counting and database work run on the executor
		// through OnEvtsRunnable. The list is kept by reference, so callers must not change it
		// afterwards.
		if (shouldSkipWork()) return;
		executor.submit( new OnEvtsRunnable( evts ) );
	}


	final class OnEvtsRunnable implements Runnable
	{
		@NonNull
		private final List<Evt>	evts;

		public OnEvtsRunnable( List<Evt> evts)
		{
			this.evts = evts;
		}

		public void run()
		{ onEvts_CorrectThread( evts ); }
	}


    ///////////////////////////////////////////////////////////////////////////////////////////////
	// Trigger Db Backup Tasks
    ///////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Schedules the next backup at the given time of day
	 * @param backupTime time of backup
	 * @param backupFrequency frequency of backup
	 * @param reschedule If true, this will recursively reschedule this backup
	 */
	void scheduleNextDbBackupTask( Time backupTime, BackupFrequency backupFrequency, boolean reschedule )
	{
		// Dates.millisUntil turns the time of day into a delay from now; the task is flagged
		// scheduled so it applies the cancel and day checks when it fires. The returned future is
		// not kept, so only the cancel logic in DbBackupTask retires an outdated task.
		long millis = Dates.millisUntil( backupTime, System.currentTimeMillis(), 60000L );

		if ( logger.isDebugEnabled() )
			logger.debug( String.format("Scheduling next %s for %d milliseconds from now"
						, DbBackupTask.class.getSimpleName(), millis ) );

		executor.schedule( new DbBackupTask( backupTime, backupFrequency, reschedule, true ), millis, TimeUnit.MILLISECONDS );
	}


	void scheduleEvtArchiveTask()
	{
		executor.schedule( new EvtArchiveTask(), 0, TimeUnit.MILLISECONDS );
	}


	void scheduleSyncEvtArchiveTask()
	{
		executor.schedule( new SyncEvtArchiveTask(), 0, TimeUnit.MILLISECONDS );
	}


    ///////////////////////////////////////////////////////////////////////////////////////////////
	// Creds
    ///////////////////////////////////////////////////////////////////////////////////////////////


	final Object nextDisableExpiredCredsTaskLock = new Object();
	/**
	 * Token naming the one-shot task allowed to reschedule after it runs; each scheduleNext call
	 * replaces it, and the task clears it when it takes its turn.
	 */
	@GuardedBy( "nextDisableExpiredCredsTaskLock" )
	DisableExpiredCredsTask nextDisableExpiredCredsTask;


	final Object nextDisableExpiredCredHoldersTaskLock = new Object();
	/**
	 * Same token scheme as for creds, with its own lock.
	 */
	@GuardedBy( "nextDisableExpiredCredHoldersTaskLock" )
	DisableExpiredCredHoldersTask nextDisableExpiredCredHoldersTask;


	static final boolean TRUNCATE_NOTIFICATION_Q_WITH_HQL = false;


	/**
	 * Finds the earliest expiry among enabled creds and queues a one-shot DisableExpiredCredsTask
	 * for that moment. With no expiring creds nothing is queued and the token keeps its previous
	 * value, leaving the hourly task as fallback. Example: an expiry 90 s away gives 90000 ms; one
	 * 5 minutes past gives -300000, raised to 1000.
	 */
	void scheduleNextDisableExpiredCredsTask()
	{
		Date nextDate = nextExpiredCredDate();
		if ( nextDate == null )
			return;

		long delay = nextDate.getTime() - System.currentTimeMillis();
		if ( delay <= MINIMUM_DISABLE_EXPIRED_CREDS_DELAY )
			delay = MINIMUM_DISABLE_EXPIRED_CREDS_DELAY;

		logger.info( "scheduleDisableExpiredCredsTask: nextDate=" + nextDate + " scheduling with delay=" + delay );


		DisableExpiredCredsTask		task;
		task = new DisableExpiredCredsTask();
		synchronized ( nextDisableExpiredCredsTaskLock )
		{
			nextDisableExpiredCredsTask = task;
		}

		executor.schedule( task, delay, TimeUnit.MILLISECONDS );
	}


	/**
	 * Mirrors the cred scheduling for credholders, logging at debug instead of info.
	 */
	void scheduleNextDisableExpiredCredHoldersTask()
	{
		Date nextDate = nextExpiredCredHolderDate();
		if ( nextDate == null )
			return;

		long delay = nextDate.getTime() - System.currentTimeMillis();
		if ( delay < MINIMUM_DISABLE_EXPIRED_CRED_HOLDERS_DELAY )
			delay = MINIMUM_DISABLE_EXPIRED_CRED_HOLDERS_DELAY;

		if ( logger.isDebugEnabled() )
			logger.debug( "scheduleDisableExpiredCredHoldersTask: nextDate=" + nextDate + " scheduling with delay=" + delay );


		DisableExpiredCredHoldersTask		task;
		task = new DisableExpiredCredHoldersTask();
		synchronized ( nextDisableExpiredCredHoldersTaskLock )
		{
			nextDisableExpiredCredHoldersTask = task;
		}

		executor.schedule( task, delay, TimeUnit.MILLISECONDS );
	}


	/**
	 * Runs both as the hourly fixed-delay task and as one-shot tasks. After disabling a batch it
	 * reschedules only if it is the current token or no token is set; a task superseded by a later
	 * scheduleNext call still does its batch but leaves the chain to the newer one. The hourly
	 * instance is usually not the token, so it reschedules only when the token is null.
	 */
	final class DisableExpiredCredsTask implements Runnable
	{
		public DisableExpiredCredsTask()
		{}

		public void run()
		{
			// A skipped run does not reschedule; the chain then rests on the hourly run or a later
			// Cred change.
			if ( shouldSkipWork() )
				return;

			try
			{
				disableExpiredCreds();


				boolean reschedule = false;
				synchronized ( nextDisableExpiredCredsTaskLock )
				{
					if ( nextDisableExpiredCredsTask == this
						|| nextDisableExpiredCredsTask == null )
					{
						// The token is nulled before scheduleNext installs a new one; if that
						// query throws, the token stays null and the next hourly run takes over
						// the chain.
						nextDisableExpiredCredsTask = null;
						reschedule = true;
					}
				}

				if ( reschedule )
					scheduleNextDisableExpiredCredsTask();
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Same token rules as DisableExpiredCredsTask, using the credholder lock and token.
	 */
	final class DisableExpiredCredHoldersTask implements Runnable
	{
		public DisableExpiredCredHoldersTask()
		{}

		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{
				disableExpiredCredHolders();


				boolean reschedule = false;
				synchronized ( nextDisableExpiredCredHoldersTaskLock )
				{
					if ( nextDisableExpiredCredHoldersTask == this
						|| nextDisableExpiredCredHoldersTask == null )
					{
						nextDisableExpiredCredHoldersTask = null;
						reschedule = true;
					}
				}

				if ( reschedule )
					scheduleNextDisableExpiredCredHoldersTask();
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * @return the earliest expiration date of the enabled creds, or null if none expire
	 */
	@CheckForNull
	Date nextExpiredCredDate()
	{
		// Enabled creds with a non-null expiry, ordered ascending, one row; a past expiry is
		// returned as is, and scheduleNext turns it into the minimum delay.
		Session session = dbFacade.openSession();
		try
		{
			Criteria		c;
			c =  session.createCriteria( Cred.class )
				.add( Restrictions.and(
						Restrictions.eq( ObjPropertyAuto.Cred.enabled.propertyName, true )
						, Restrictions.not( Restrictions.isNull( ObjPropertyAuto.Cred.expires.propertyName ) ) ) );
			c.addOrder( Order.asc( ObjPropertyAuto.Cred.expires.propertyName ) );
			c.setMaxResults( 1 );
			List<Cred> list = c.list();

			if ( list.isEmpty() )
				return null;

			return list.get( 0 ).getExpires();
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


	/**
	 * @return the earliest expiration date of the enabled credholders, or null if none expire
	 */
	@CheckForNull
	Date nextExpiredCredHolderDate()
	{
		// Same query as for creds, on credholders.
		Session session = dbFacade.openSession();
		try
		{
			Criteria		c;
			c = session.createCriteria( CredHolder.class )
					.add( Restrictions.and(
							Restrictions.eq( ObjPropertyAuto.CredHolder.enabled.propertyName, true )
							, Restrictions.not( Restrictions.isNull( ObjPropertyAuto.CredHolder.expires.propertyName ) ) ) );
			c.addOrder( Order.asc( ObjPropertyAuto.CredHolder.expires.propertyName ) );
			c.setMaxResults( 1 );
			List<CredHolder> list = c.list();

			if ( list.isEmpty() )
				return null;

			return list.get( 0 ).getExpires();
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


	/**
	 * @return the number of creds disabled
	 */
	int disableExpiredCreds()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "disableExpiredCreds" );

		// First, collect unids of the expired enabled Creds in a single read session.
		List<Integer> expiredUnids = new ArrayList<>();

		// Works in two phases: one read session collects up to 1000 unids of enabled creds
		// expiring before now, then each cred gets its own session and transaction. A failing cred
		// is logged and rolled back without undoing the others, and the returned count covers only
		// committed ones.
		Session session = dbFacade.openSession();
		try
		{
			Date	now;
			now = new Date();

			Criteria		c;
			c =  session.createCriteria( Cred.class )
				.add( Restrictions.and(
						Restrictions.eq( ObjPropertyAuto.Cred.enabled.propertyName, true )
						, Restrictions.lt( ObjPropertyAuto.Cred.expires.propertyName, now ) ) );
			c.setMaxResults( MAX_DISABLE_EXPIRED_CREDS_BATCH_SIZE );
			List<Cred> list = c.list();

			for ( Cred cred: list )
			{
				expiredUnids.add( cred.getUnid() );
			}
		}
		finally
		{ dbFacade.closeSession( session ); }


		// Then, for each unid, open a fresh session, fetch the Cred by primary key, disable it,
		// and commit.
		int disabledCount = 0;
		for ( Integer unid: expiredUnids )
		{
			Session unidSession = dbFacade.openSession();
			boolean committed = false;
			try
			{
				DbFacade.beginTransactionIfNotActive( unidSession );

				Cred cred = unidSession.get( Cred.class, unid );
				if ( cred == null )
				{
					logger.info( "disableExpiredCreds: Cred unid=" + unid + " no longer exists; skipping" );
					// continue inside the try still runs the finally, which rolls back the open
					// transaction, clears the suppressor and closes the session; the missing cred
					// is not counted.
					continue;
				}

				logger.info( Logging.logPrefix( cred ) + "disableExpiredCreds: Disabling expired Cred: " + new CredRef( cred ) );

				dbFacade.fullyLoad( cred );

				cred.setEnabled( false );
				cred.setDisabledReason( CredDisabledReason.EXPIRED );

				DeleteValidationSuppressor.register( Cred.class, unid );

				unidSession.update( cred );

				DbFacade.flushAndCommit( unidSession );
				committed = true;

				disabledCount++;
			}
			catch ( Exception e )
			{
				logger.error( "disableExpiredCreds: failed to disable expired Cred unid=" + unid + ": " + e.getMessage(), e );
			}
			finally
			{
				if ( !committed )
				{
					// we only need to clean up on failure and should leave the suppressor if commit succeeded
					try
					{
						if ( DbFacade.transactionActive( unidSession ) )
							unidSession.getTransaction().rollback();
					}
					catch ( Exception rollbackEx )
					{
						logger.warn( "disableExpiredCreds: rollback failed for unid=" + unid + ": " + rollbackEx.getMessage(), rollbackEx );
					}

					DeleteValidationSuppressor.clear();

				} // if

				dbFacade.closeSession( unidSession );
			}
		}

		return disabledCount;
	}


	/**
	 * @return the number of credholders disabled
	 */
	int disableExpiredCredHolders()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "disableExpiredCredHolders" );


		Session		session;
		// Unlike the cred version, one session and one transaction cover the whole batch of up to
		// 1000, so an exception on any credholder propagates before the commit is reached. The
		// return value is the number read, which equals the number disabled when the commit
		// succeeds.
		session = dbFacade.openSession();
		try
		{
			Date						now;
			now = new Date();

			List<CredHolder>			list;
			Criteria					c;
			c =  session.createCriteria( CredHolder.class )
					.add( Restrictions.and(
						Restrictions.eq( ObjPropertyAuto.CredHolder.enabled.propertyName, true )
						, Restrictions.lt( ObjPropertyAuto.CredHolder.expires.propertyName, now ) ) );
			c.setMaxResults( MAX_DISABLE_EXPIRED_CRED_HOLDERS_BATCH_SIZE );
			list = c.list();

			if ( !list.isEmpty() )
			{
				DbFacade.beginTransactionIfNotActive( session );

				for ( CredHolder credHolder: list )
				{
					logger.info( Logging.logPrefix( credHolder ) + "disableExpiredCredHolders: Disabling expired CredHolder: " + new CredHolderRef( credHolder ) );

					dbFacade.fullyLoad( credHolder );

					credHolder.setEnabled( false );
					credHolder.setDisabledReason( CredHolderDisabledReason.EXPIRED );
					session.update( credHolder );
				} // for

				DbFacade.flushAndCommit( session );

			} // if


			return list.size();
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


	/**
	 * Every {@linkplain #DELETE_EXPIRED_PRIV_BINDINGS_INTERVAL}, this task deletes the credholder priv bindings
	 * and cred priv bindings which expired more than {@linkplain #MAX_EXPIRED_PRIV_BINDING_AGE} ago.
	 *
	 */
	final class DeleteExpiredPrivBindingsTask implements Runnable
	{
		public DeleteExpiredPrivBindingsTask()
		{}

		public void run()
		{
			if ( shouldSkipWork() )
				return;

			// The credholder and cred passes are guarded separately so a failure in the first does
			// not skip the second. Each pass removes at most 1000 bindings per daily run, so a
			// larger backlog takes several days.
			try
			{
				deleteExpiredCredHolderPrivBindings();
			}
			catch ( Exception e )
			{ logger.error( e, e ); }

			try
			{
				deleteExpiredCredPrivBindings();
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Deletes credholder priv bindings which expired more than MAX_EXPIRED_PRIV_BINDING_AGE ago
	 */
	private void deleteExpiredCredHolderPrivBindings()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "disableExpiredCredHolders" );


		Session		session;
		// Deletes, in one transaction, bindings whose expiry lies more than 365 days before now.
		// Example: a run on day 400 removes a binding that expired on day 30 but keeps one from
		// day 50. Bindings with no expiry never match lt and stay. Each binding is removed from
		// its credholder's collection, deleted, and the credholder updated; one with no credholder
		// is deleted alone.
		session = dbFacade.openSession();
		try
		{
			Date	now;
			now = new Date();

			Date	expirationThreshold;

			// The subtraction is done in long: 365 days is 31,536,000,000 ms, beyond int range.
			expirationThreshold = new Date( now.getTime() - MAX_EXPIRED_PRIV_BINDING_AGE );


			List<CredHolderPrivBinding>		list;
			Criteria						c;
			c =  session.createCriteria( CredHolderPrivBinding.class )
					.add( Restrictions.lt( ObjPropertyAuto.CredHolderPrivBinding.expires.propertyName, expirationThreshold ) );
			c.setMaxResults( MAX_DELETE_EXPIRED_PRIV_BINDINGS_BATCH_SIZE );
			list = c.list();

			if ( !list.isEmpty() )
			{
				DbFacade.beginTransactionIfNotActive( session );

				for ( CredHolderPrivBinding credHolderPrivBinding: list )
				{
					CredHolder credHolder = credHolderPrivBinding.getCredHolder();
					if ( credHolder != null )
					{
						logger.info( Logging.logPrefix( credHolder ) + "disableExpiredCredHolders: Deleting expired PrivBinding for " + new CredHolderRef( credHolder ) );

						dbFacade.fullyLoad( credHolder );

						credHolder.getPrivBindings().remove( credHolderPrivBinding );
						session.delete( credHolderPrivBinding );
						session.update( credHolder );
					}
					else
					{
						logger.warn( "disableExpiredCredHolders: CredHolderPrivBinding " + credHolderPrivBinding.getUnid() + " has no CredHolder, deleting anyway" );
						session.delete( credHolderPrivBinding );
					}

				} // for

				DbFacade.flushAndCommit( session );
			} // if
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


	/**
	 * Deletes cred priv bindings which expired more than MAX_EXPIRED_PRIV_BINDING_AGE ago
	 */
	private void deleteExpiredCredPrivBindings()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "disableExpiredCreds" );


		Session		session;
		// Same age rule and batch limit as the credholder pass, applied to cred priv bindings.
		session = dbFacade.openSession();
		try
		{
			Date	now;
			now = new Date();

			Date	expirationThreshold;

			expirationThreshold = new Date( now.getTime() - MAX_EXPIRED_PRIV_BINDING_AGE );

			List<CredPrivBinding>			list;
			Criteria						c;
			c =  session.createCriteria( CredPrivBinding.class )
					.add( Restrictions.lt( ObjPropertyAuto.CredPrivBinding.expires.propertyName, expirationThreshold ) );
			c.setMaxResults( MAX_DELETE_EXPIRED_PRIV_BINDINGS_BATCH_SIZE );
			list = c.list();

			if ( !list.isEmpty() )
			{
				DbFacade.beginTransactionIfNotActive( session );

				for ( CredPrivBinding credPrivBinding: list )
				{
					Cred cred = credPrivBinding.getCred();
					// A binding without a Cred is deleted alone, as the CredHolder ones are.
					if ( cred == null )
					{
						session.delete( credPrivBinding );
						continue;
					}

					logger.info( Logging.logPrefix( cred ) + "disableExpiredCreds: Deleting expired PrivBinding for " + new CredRef( cred ) );

					dbFacade.fullyLoad( cred );

					cred.getPrivBindings().remove( credPrivBinding );
					session.delete( credPrivBinding );
					session.update( cred );
				} // for

				DbFacade.flushAndCommit( session );
			} // if
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


	/////////////////////////////////////////////////////////////////////////////
	// Truncate notifications
	/////////////////////////////////////////////////////////////////////////////


	final class TruncateNotificationQueuesTask implements Runnable
	{
		public TruncateNotificationQueuesTask()
		{}


		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{
				truncateNotificationQueues();
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Iterates over NotificationQueues and Deletes Notifications when there are more than config.maxNotificationCount
	 */
	private void truncateNotificationQueues()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "truncateNotificationQueues" );

		// An unset maxNotificationCount defaults to 250. All queues are truncated in one
		// transaction, so a failure on any queue leaves the commit unreached for all of them.
		int maxNotificationCount = config.getMaxNotificationCount() == null ? 250 : config.getMaxNotificationCount();


		Session session = dbFacade.openSession();
		try
		{
			DbFacade.beginTransactionIfNotActive( session );

			// For each NotificationQueue, delete the oldest Notifications beyond maxNotificationCount
			Criteria criteria = session.createCriteria( NotificationQueue.class );
			//noinspection unchecked
			List<NotificationQueue> notificationQueues = criteria.list();
			for ( NotificationQueue notificationQueue: notificationQueues )
				truncateNotificationQueue( session, notificationQueue, maxNotificationCount );

			DbFacade.flushAndCommit( session );
		} finally
		{
			dbFacade.closeSession( session );
		}
	}


	/**
	 * Deletes the oldest Notifications of the queue, keeping only the newest ones up to maxCount
	 */
	public static void truncateNotificationQueue( Session session, NotificationQueue notificationQueue, int maxCount )
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "truncateNotificationQueue: maxCount=" + maxCount );


		Criteria criteria = session.createCriteria( Notification.class );
		criteria.add( Restrictions.eq( "queue.unid", notificationQueue.getUnid() ) );
		criteria.addOrder( Property.forName("unid").desc() );
		// Orders the queue's notifications by unid descending and skips the first maxCount, so the
		// result holds only those past the limit. Example: 300 notifications and maxCount 250
		// return the 50 with the lowest unids, which are deleted; a maxCount of 0 or below skips
		// none and empties the queue. The caller owns the session and transaction; nothing is
		// flushed or committed here.
		criteria.setFirstResult( ( maxCount > 0 ? maxCount : 0 ) );
		//noinspection unchecked
		List<Notification> toDelete = criteria.list();

		if ( !toDelete.isEmpty() )
		{
			for ( Notification n: toDelete )
				session.delete( n );
			int deleted = toDelete.size();
			if ( logger.isDebugEnabled() )
				logger.debug(	"truncateNotificationQueue: NotificationQueue unid=" + notificationQueue.getUnid()
								+ " ownerCred=" + notificationQueue.getOwnerCred()
								+ ": deleted " + deleted + " Notification" );
		}
		else if ( logger.isDebugEnabled() )
			logger.debug( "truncateNotificationQueue: nothing to delete" );
	}


	/////////////////////////////////////////////////////////////////////////////
	// Process specific evts
	/////////////////////////////////////////////////////////////////////////////


	void processSpecificEvts( List<Evt> evts )
	{

		// Only ENCRYPTION_KEYS_TRANSFERRED and ENCRYPTION_KEYS_TRANSFER_FAILED are handled; other
		// codes pass through the switch untouched. Each evt has its own guard, so an exception in
		// one is logged and the loop moves on.
		for ( Evt evt: evts )
		{
			try
			{
				switch ( evt.getEvtCode() )
				{
					case ENCRYPTION_KEYS_TRANSFERRED:
					case ENCRYPTION_KEYS_TRANSFER_FAILED:
						processSpecificEvt_ENCRYPTION_KEYS( evt );
						break;
				} // switch
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Completes a key handover for the evt's device: the evt data holds the key identifier, and
	 * only when it equals the identifier of the device's pending next key does anything change.
	 * Success makes the pending key current and clears it; failure only clears it. Any other code
	 * is rejected with IllegalArgumentException.
	 */
	void processSpecificEvt_ENCRYPTION_KEYS( Evt evt )
	{
		boolean success;

		switch ( evt.getEvtCode() )
		{
			case ENCRYPTION_KEYS_TRANSFERRED:
				success = true;
				break;

			case ENCRYPTION_KEYS_TRANSFER_FAILED:
				success = false;
				break;

			default:
				throw new IllegalArgumentException( "" + evt.getEvtCode() );
		}


		logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS: " + Logging.evtToString( evt ) );


		String keyIdentifier = evt.getData();
		if ( NullSafe.isNullOrBlank( keyIdentifier ) )
		{
			logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS:  no keyIdentifier (data)" );
			return;
		} // if


		Session		session;
		session = dbFacade.openSession();
		try
		{
			DbFacade.beginTransactionIfNotActive( session );


			EvtDevRef evtDevRef;
			evtDevRef = evt.getEvtDevRef();
			// The early returns here and below leave after a transaction was begun; the finally
			// closes the session without a commit, so nothing is saved.
			if ( evtDevRef == null || evtDevRef.getUnid() == null )
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS:  no EvtDevRef" );
				return;
			} // if

			Dev			dev;
			dev = session.get( Dev.class, evtDevRef.getUnid() );
			if ( dev == null )
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS:  no EvtDevRef" );
				return;
			} // if


			DevConfig			devConfig;
			devConfig = dev.getDevConfig();

			EncryptionKeyRef		encryptionKeyRefNext;
			encryptionKeyRefNext = devConfig.getEncryptionKeyRefNext();
			if ( encryptionKeyRefNext == null )
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS:  device has no encryptionKeyRefNext: " + new DevRef( dev ) );
				return;
			} // if


			// An evt naming a key other than the one now pending, such as an older key already
			// replaced, changes nothing.
			if ( !NullSafe.equals( encryptionKeyRefNext.getKeyIdentifier(), keyIdentifier ) )
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS:  encryptionKeyRefNext does not match between Evt and Dev: "
					+ new DevRef( dev )
					+ " "
					+ encryptionKeyRefNext.getKeyIdentifier()
					+ " "
					+ keyIdentifier );
				return;
			} // if


			// At this point, we know they match.


			if ( success )
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS: " + evt.getEvtCode()
					+ ": clearing encryptionKeyRefNext and setting encryptionKeyRef for: "
					+ new DevRef( dev )
					+ " to: "
					+ new EncryptionKeyRefRef( encryptionKeyRefNext ) );

				devConfig.setEncryptionKeyRef( encryptionKeyRefNext );
				devConfig.setEncryptionKeyRefNext( null );
			}
			else
			{
				logger.info( Logging.logPrefix( evt ) + "processSpecificEvt_ENCRYPTION_KEYS: " + evt.getEvtCode()
					+ ": clearing encryptionKeyRefNext for: "
					+ new DevRef( dev ) );

				devConfig.setEncryptionKeyRefNext( null );
			} // else


			// Bump the Dev version
			dev.setVersion( dev.getVersion() == null ? 1 : dev.getVersion() + 1 );


			// The version was raised by one before this update, starting at 1 when unset, e.g. 7
			// becomes 8.
			session.update( dev );

			DbFacade.flushAndCommit( session );
		}
		finally
		{ dbFacade.closeSession( session ); }
	}


    /********************************************************************************************************
     *
     * 												sync maintenance
     *
     ********************************************************************************************************/


	/**
	 * Cleans up orphaned Sync State rows
	 */
	final class FindAndClearOrphanedSyncStatesTask implements Runnable
	{
		public FindAndClearOrphanedSyncStatesTask()
		{}


		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{ findAndClearOrphanedSyncStates(); }
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Clears the sync states of the given (deleted) devs
	 */
	final class ClearOrphanedSyncStatesTask implements Runnable
	{
		@NonNull
		private final Set<Integer>		devUnids;


		public ClearOrphanedSyncStatesTask( @NonNull Set<Integer> devUnids )
		{
			this.devUnids = devUnids;
		} // ClearOrphanedSyncStatesTask()


		public void run()
		{
			if ( shouldSkipWork() )
				return;

			try
			{
				clearOrphanedSyncStates( devUnids );
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		} // run()
	} // ClearOrphanedSyncStatesTask


	void clearOrphanedSyncStates( @NonNull Set<Integer> devUnids )
	{
		// An empty set returns before a session is opened. Each dev unid becomes its decimal
		// string as the DEV sync destination id, and all are cleared in one transaction.
		if ( devUnids.isEmpty() )
			return;


		if ( logger.isDebugEnabled() )
			logger.debug( "clearOrphanedSyncStates: devUnids=" + devUnids );


		Session		session;
		session = dbFacade.openSession();
		try
		{
			//
			// clearSyncState deletes data, so there must be an open transaction
			//
			DbFacade.beginTransactionIfNotActive( session );

			for ( int devUnid: devUnids )
			{
				if ( logger.isDebugEnabled() )
					logger.debug( "clearOrphanedSyncStates: clearing sync state for devUnid=" + devUnid );

				DbFacade.clearSyncState( session, SyncDestinationType.DEV, String.valueOf( devUnid ) );
			} // for

			DbFacade.flushAndCommit( session );
		}
		finally
		{ dbFacade.closeSession( session ); }

		if ( logger.isDebugEnabled() )
			logger.debug( "clearOrphanedSyncStates: finished" );
	} // clearOrphanedSyncStates()


	/**
	 * Remove orphaned SyncState rows
	 */
	void findAndClearOrphanedSyncStates()
	{
		if ( logger.isDebugEnabled() )
			logger.debug( "findAndClearOrphanedSyncStates" );


		Session session = dbFacade.openSession();
		// One DbFacade call finds and deletes the orphaned states in one transaction; the task
		// runs at start-up only.
		try
		{
			//
			// clearOrphanedSyncStates deletes data, so there must be an open transaction
			//
			DbFacade.beginTransactionIfNotActive( session );

			int cleared = DbFacade.clearOrphanedSyncStates( session );
			logger.info( "findAndClearOrphanedSyncStates: cleared " + cleared + " orphaned sync states" );

			DbFacade.flushAndCommit( session );
		}
		finally
		{ dbFacade.closeSession( session ); }


		if ( logger.isDebugEnabled() )
			logger.debug( "findAndClearOrphanedSyncStates: finished" );
	} // findAndClearOrphanedSyncStates()


	/********************************************************************************************************
	*
	* 							 			renewable licenses
	*
	********************************************************************************************************/

	/**
	 * Checks if the current license has a renewable trial expiration date.
	 * @return true if the license has a renewable trial expiration date.
	 */
	private boolean hasRenewableLicense()
	{
		// Both conditions are needed: a trial expiration date and a renewal flag that is exactly
		// TRUE, so a null flag counts as false. An error reading the license counts as not
		// renewable, which at start means no check chain and in the task ends the chain.
		try
		{
			LicenseContent licenseContent = LicenseFacade.getLicenseContent( null, null, null,
				BrandedHooksSingleton.INSTANCE.getLicenseHandler() );
			return licenseContent.getTrialExpirationDate() != null &&
				   Boolean.TRUE.equals( licenseContent.getTrialExpirationDateIsRenewalDate() );
		}
		catch ( Exception e )
		{
			// If there is any error reading the license, assume it is not a renewable license
			logger.error( "Error checking for renewable license: " + e, e );
			return false;
		}
	}


	/**
	 * Schedules the next license check at midnight (00:00:00 hours).
	 */
	void scheduleNextRenewableLicenseCheckTask()
	{
		// Time.valueOf parses the JDBC hh:mm:ss form; the delay until that time comes from
		// Dates.millisUntil, as for backups.
		Time midnightTime = Time.valueOf( "00:00:00" );
		long millis = Dates.millisUntil( midnightTime, System.currentTimeMillis(), 60000L );

		if ( logger.isDebugEnabled() )
			logger.debug( String.format("Scheduling next %s for %d milliseconds from now"
						, CheckRenewableLicenseExpirationTask.class.getSimpleName(), millis ) );

		executor.schedule( new CheckRenewableLicenseExpirationTask(), millis, TimeUnit.MILLISECONDS );
	}


	/**
	 * Task that checks for renewable license expiration and schedules itself for the next midnight license check.
	 *
	 */
	final class CheckRenewableLicenseExpirationTask implements Runnable
	{
		public CheckRenewableLicenseExpirationTask()
		{}


		public void run()
		{
			if ( shouldSkipWork() )
				return;

			// Rescheduling happens only after a check while the license is still renewable and the
			// driver is not stopping. A skipped run, a license no longer renewable, or an
			// exception while scheduling ends the chain; errors inside
			// checkRenewableLicenseExpiration are caught there and do not.
			try
			{
				if (!hasRenewableLicense())
				{
					logger.info("CheckRenewableLicenseExpirationTask: !hasRenewableLicense, nothing to do.");
					return;
				}

				checkRenewableLicenseExpiration();

				// Schedule the next check for midnight
				if ( !stopping.get() )	{
					scheduleNextRenewableLicenseCheckTask();
				}
			}
			catch ( Exception e )
			{ logger.error( e, e ); }
		}
	}


	/**
	 * Checks if the renewable license expires within the next RENEWABLE_LICENSE_WARNING_THRESHOLD_DAYS days
	 * and if so generates a warning evt.
	 */
	private void checkRenewableLicenseExpiration()
	{
		logger.info( "checkRenewableLicenseExpiration" );


		try
		{
			// Reads the license again instead of relying on the earlier check. The evt is saved
			// only when expiry lies in (0, 30 days]; days left uses integer division and rounds
			// down. Example: 10.5 days left gives data 10; 45 days, or a date already passed, only
			// logs. A license inside the window gets one evt per midnight check.
			LicenseContent licenseContent = LicenseFacade.getLicenseContent( null, null, null, BrandedHooksSingleton.INSTANCE.getLicenseHandler() );

			// Skip if there is no renewable license
			if ( licenseContent.getTrialExpirationDate() == null ||
				 !Boolean.TRUE.equals( licenseContent.getTrialExpirationDateIsRenewalDate() ) )
			{
				logger.info( "No renewable license found, skipping check" );
				return;
			}

			Date expirationDate = licenseContent.getTrialExpirationDate();
			long currentTime = System.currentTimeMillis();
			long expirationTime = expirationDate.getTime();
			long timeUntilExpiration = expirationTime - currentTime;

			// Check if the license expires within the warning threshold
			if ( timeUntilExpiration <= RENEWABLE_LICENSE_WARNING_THRESHOLD_MILLIS &&
				 timeUntilExpiration > 0 )
			{
				long daysLeft = timeUntilExpiration / (1000L * 60L * 60L * 24L);
				String daysLeftStr = String.valueOf( daysLeft );

				logger.info( "Renewable license expires in " + daysLeft + " days, generating warning event" );

				// Generate the evt
				dbFacade.saveEvt( "", new EvtBuilder( EvtCode.RENEWABLE_LICENSE_EXPIRES_SOON ).evtDevRef( daemonGlobals.getEvtDevRef() ).data( daysLeftStr ) );
			}
			else
				logger.info( "Renewable license expires in " + (timeUntilExpiration / (1000L * 60L * 60L * 24L)) + " days, no warning needed" );


		}
		catch ( Exception e )
		{
			// Log the error but do not throw, as this check is not critical.
			logger.error( "Error checking renewable license expiration: " + e, e );
		}
	}


	/********************************************************************************************************
	 *
	 * 												health check
	 *
	 ********************************************************************************************************/

	@Override
	public void healthCheck() throws Exception {
		// Runs the base class checks, then the inherited check of this driver's executor together
		// with its thread factory.
		super.healthCheck();

		healthCheck( executor, executorThreadFactory );
	} // healthCheck(

} // class
