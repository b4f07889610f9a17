/*
 * Runs Liquibase against the database described by an AdminDialect. Each constructor reduces its
 * input to that dialect, copies its connection settings and opens one Liquibase Database, which
 * stays in `database` until close(). update, changelogSync and changelogSyncSQL each build a
 * Liquibase on that shared Database inside a Scope that carries the duplicate-file override, and
 * generateChangeLog writes a changelog from the live schema. updateChangeLogTablesIfNeeded uses
 * its own JDBC connection to inspect the changelog tables and may set clearCheckSums, which the
 * next update or changelogSync consumes, so it should be called before them.
 */
package z9.db.upgrade;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import liquibase.GlobalConfiguration;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.DatabaseException;
import liquibase.integration.commandline.CommandLineUtils;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.logging.log4j.Logger;

import z9.config.DbConfig;
import z9.db.admindialect.AdminDialect;
import z9.db.admindialect.AdminDialectMgr;
import z9.db.admindialect.PostgreSQLAdminDialect;
import z9.db.admindialect.SqlServerAdminDialect;
import z9.obfuscation.Obfuscate;
import z9.om.KeyValuePair;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * LiquibaseFacade
 */
@Obfuscate
public class LiquibaseFacade {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(LiquibaseFacade.class, "z9.db.upgrade", "LiquibaseFacade");

	private static final String CHANGE_SET_AUTHOR = "z9";
	public static final String ID_ROOT = "IMPORT";
	public static final String DATABASECHANGELOG = "DATABASECHANGELOG";
	public static final String DATABASECHANGELOGLOCK = "DATABASECHANGELOGLOCK";
	/**
	 * Upper-case names of the two bookkeeping tables Liquibase keeps in the target database.
	 */
	public static final String[] LIQUIBASE_TABLES = {
		DATABASECHANGELOG,
		DATABASECHANGELOGLOCK
	};
	
	static {
	    // Runs once when the class loads, before any constructor, so the factory already knows
	    // CustomPostgresDatabase when the constructor names it by class name.
	    DatabaseFactory databaseFactory = DatabaseFactory.getInstance();
	    databaseFactory.register(new CustomPostgresDatabase());
	}
	
	/**
	 * @param adminDialectLabel
	 * @return master context change log
	 */
	public static String MASTER_CHANGELOG(String adminDialectLabel) {
		// For example, label "postgresql" gives
		// "z9/db/upgrade/db.changelog-master.postgresql.xml", a classpath path resolved through
		// fileOpener.
		return "z9/db/upgrade/db.changelog-master." + adminDialectLabel + ".xml";
	}
	
	static final boolean TRACE_DIFF_RESULT = false;

	/**
	 * True for these two dialect classes and their subclasses; the constructors do not call this
	 * check themselves.
	 */
	public static boolean supported(AdminDialect adminDialect) {
		return adminDialect instanceof SqlServerAdminDialect ||
			adminDialect instanceof PostgreSQLAdminDialect;
	}

	/**
	 * constructor
	 * 
	 * @param hibernateConfigPath
	 * @param hibernateConfigOverrideProperties
	 * @throws Exception
	 */
	public LiquibaseFacade(@NonNull String hibernateConfigPath, @CheckForNull Set<KeyValuePair> hibernateConfigOverrideProperties) throws Exception {
		// The override properties may be null; they are handed unchanged to AdminDialectMgr to
		// resolve the dialect.
		this(AdminDialectMgr.forDialect(hibernateConfigPath, hibernateConfigOverrideProperties));
	}
	
	/**
	 * constructor
	 * 
	 * @param dbConfig
	 * @throws Exception
	 */
	public LiquibaseFacade(@NonNull DbConfig dbConfig) throws Exception {
		this(dbConfig.getHibernateConfigPath(), dbConfig.getHibernateConfigOverrideProperties());
	}
	
	/**
	 * constructor
	 * 
	 * @param adminDialect
	 * @throws Exception
	 */
	public LiquibaseFacade(@NonNull AdminDialect adminDialect) throws Exception {
		super();
		
		// All connection settings are copied into final fields here, so a facade stays bound to
		// one database for its whole life.
		this.adminDialect = adminDialect;
		url = adminDialect.getUrl();
		driver = adminDialect.getJdbcDriverClassName();
		username = adminDialect.getUsername();
		password = adminDialect.getPassword();
		adminDialectLabel = adminDialect.getLabel();

		classLoader = this.getClass().getClassLoader();
		// Changelog paths given to the Liquibase methods are resolved as classpath resources
		// through this accessor.
		fileOpener = new ClassLoaderResourceAccessor();
		
		// The database connection is made here, so construction throws when the database cannot be
		// reached. The custom class name is passed only when the label equals "postgresql"
		// exactly; for other labels null lets Liquibase choose the implementation from the URL.
		// defaultSchemaName and driverPropertiesFile are always null at this point.
		database = CommandLineUtils.createDatabaseObject(fileOpener, url, username, password, driver, null,
				defaultSchemaName, false, false,
				adminDialectLabel.equals("postgresql") ? CustomPostgresDatabase.class.getName() : null,
				driverPropertiesFile, null, null
				,null, null, null
				);
	}
	
	/**
	 * A second call does nothing because database is set to null below. A failure to close is
	 * logged as a warning and never reaches the caller.
	 */
	public void close() {
		if (database != null) {
			try {
				database.close();
			} catch (DatabaseException e) {
			    logger.warn("closing database: " + e);
			} catch (Exception e) {
                logger.warn(e, e);
            } 
			database = null;
		}
	}

	final AdminDialect adminDialect;
	
	/**
	 * These null-valued settings are passed unchanged into the Liquibase calls. With contexts
	 * null, update and changeLogSync apply changesets without any context filter.
	 */
	final String defaultSchemaName = null;
	final String driverPropertiesFile = null;
	final String diffTypes = null;
	static final String changeSetAuthor = CHANGE_SET_AUTHOR;
	static final String idRoot = ID_ROOT;
	final String changeSetContext = null;
	
	final String dataOutputDirectory = null;
	final String contexts = null;
	
	final String url;
	final String driver;
	final String username;
	final String password;
	final String adminDialectLabel;

	final ClassLoader classLoader;
	final ClassLoaderResourceAccessor fileOpener;
	
	/**
	 * Set only by updateChangeLogTablesIfNeeded and reset after one use by update or
	 * changelogSync, so checksums are cleared at most once per detection.
	 */
	boolean clearCheckSums = false;
	
	/**
	 * Not final so that close() can release it; every Liquibase operation in this class shares
	 * this one object.
	 */
	Database database;

	/**
	 * @param changeLogFile
	 * @throws Exception
	 */
	public void generateChangeLog(File changeLogFile) throws Exception {
		
		// A stale file is removed first. If deletion fails, only a warning is logged and
		// generation goes ahead anyway.
		if (changeLogFile.exists() && !changeLogFile.delete()) {
			logger.warn("Unable to delete: " + changeLogFile.getAbsolutePath());
		}
		String changeLogFilePath = changeLogFile.getAbsolutePath();
		
		// Runs on the held database.
		doGenerateChangeLog(changeLogFilePath, database);

		logger.info("Wrote to: " + changeLogFile.getAbsolutePath());
	}
	
	/**
	 * A Liquibase on the held database. Closing it would close the database too, so callers leave
	 * it to close().
	 */
	private Liquibase buildLiquibase(String changeLogFile) {
	    return new Liquibase(changeLogFile, this.fileOpener, database);
	}

	/**
	 * A fresh map is built on each call. The WARN mode makes Liquibase log a warning instead of
	 * failing when the same changelog file is found more than once on the classpath.
	 */
	private Map<String, Object> buildConfigOverrides() {
	    Map<String, Object> configOverrides = new HashMap<>();
	    configOverrides.put(GlobalConfiguration.DUPLICATE_FILE_MODE.getKey(), GlobalConfiguration.DuplicateFileMode.WARN);
	    return configOverrides;
	}
	
	/**
	 * @param changeLogFile
	 * @param writer
	 * @throws Exception
	 */
	public void changelogSyncSQL(final String changeLogFile, final Writer writer) throws Exception {
	    Map<String, Object> configOverrides = buildConfigOverrides();
	    // The overrides apply only inside this lambda. The Liquibase instance is not closed: that
	    // would close the database, which stays held until close().
	    Scope.child(configOverrides, () -> {
	        Liquibase liquibase = buildLiquibase(changeLogFile);
	        // The SQL that would record every changeset as run is written to writer instead of
	        // being executed.
	        liquibase.changeLogSync(contexts, writer);
	        return null; 
	    }); 
	}
	
	/**
	 * perform changelog synchronization
	 * 
	 * @param changeLogFile
	 * @throws Exception
	 */
	public void changelogSync(final String changeLogFile) throws Exception {
	    Map<String, Object> configOverrides = buildConfigOverrides();
	    Scope.child(configOverrides, () -> {
	    	Liquibase liquibase = buildLiquibase(changeLogFile);
	        // The stored checksums are cleared before the sync so that Liquibase records new
	        // checksums. The flag is reset inside the scope, so a later call skips this step
	        // unless the flag is set again.
	        if (clearCheckSums) {
	            logger.info("Clearing checksums");
	            liquibase.clearCheckSums();
	            clearCheckSums = false;
	        }
	        // Records every changeset in the file as run without executing any of them.
	        liquibase.changeLogSync(contexts);
	    	return null;
	    });
	}
	
	/**
	 * Perform liquibase update
	 * 
	 * @throws Exception
	 */
	public void update() throws Exception {
		// The changelog is chosen by dialect label through MASTER_CHANGELOG.
		update(MASTER_CHANGELOG(adminDialectLabel));
	}
	
	/**
	 * update
	 * 
	 * @param changeLogFile
	 * 
	 * @throws Exception
	 */
	public void update(final String changeLogFile) throws Exception {
		
	    Map<String, Object> configOverrides = buildConfigOverrides();
	    Scope.child(configOverrides, () -> {
	    	Liquibase liquibase = buildLiquibase(changeLogFile);
	        if (clearCheckSums) {
	            logger.info("Clearing checksums");
	            liquibase.clearCheckSums();
	            clearCheckSums = false;
	        }
	        // Executes only changesets not yet recorded in DATABASECHANGELOG; the checksum
	        // clearing above must come first or the old checksums would be compared.
	        liquibase.update(contexts);
	    	return null;
	    });
	}
	
	/**
	 * Route JUL logging to the console
	 */
	@SuppressWarnings("unused")
    private void configureJULLogging() {
		// Changes the JVM-wide root logger, so every JUL logger without its own level then logs at
		// ALL.
		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
		rootLogger.setLevel(Level.ALL); // Set the desired level

		// replace existing handlers with a single console handler
		for (Handler handler : rootLogger.getHandlers()) {
			rootLogger.removeHandler(handler);
		}
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		consoleHandler.setFormatter(new SimpleFormatter());
		rootLogger.addHandler(consoleHandler);
		System.out.println("JUL logging is now set to console.");
	}
	
	/**
	 * Takes the Database as a parameter, but generateChangeLog always passes the held one.
	 */
	void doGenerateChangeLog(String changeLogFile, Database database) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("doGenerateChangeLog");
		}
		// The schema is the database's default ("dbo" on SQL Server), and every generated
		// changeset is recorded with author CHANGE_SET_AUTHOR.
		new CommandScope("generateChangeLog")
				.addArgumentValue("database", database)
				.addArgumentValue("defaultSchemaName", database.getDefaultSchemaName())
				.addArgumentValue("snapshotFull", true)
			    .addArgumentValue("includeSchema", true)
			    .addArgumentValue("includeCatalog", true)
			    .addArgumentValue("skipDatabaseStep", false)
			    .addArgumentValue("changeLogFile", changeLogFile)
			    .addArgumentValue("author", CHANGE_SET_AUTHOR)
				.execute();
		if (logger.isDebugEnabled()) {
			logger.debug("doGenerateChangeLog complete");
		}
	}
	
	/**
	 * Updates on liquibase version can cause problems with existing change-logs
	 * at some point alter <databasechangelog>
	 * 
	 * @throws Exception
	 */
	public void updateChangeLogTablesIfNeeded() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("updateChangeLogTablesIfNeeded");
		}
		boolean databaseChangeLogLockExists = false;
		boolean databaseChangeLogLockCreatedByLiquibase2 = false;
		boolean databaseChangeLogExists = false;
		boolean databaseChangeLogCreatedByLiquibase2 = false;
		// Creating an instance of the driver class loads it, so DriverManager can find it for the
		// url.
		Class.forName(driver).getDeclaredConstructor().newInstance();
	    // A plain JDBC connection separate from the held Liquibase Database; it is closed in the
	    // finally block below.
	    Connection connection = DriverManager.getConnection(url, username, password);
		try {
	        DatabaseMetaData dbMetaData = connection.getMetaData();
	        String tableName = null;
	        String columnName = null;
	        String typeName = null;
	        String columnSize = null;
	        String nullable = null;
	        // Get all tables that match the pattern 'databasechangelog%'
	        ResultSet tablesResultSet = dbMetaData.getTables(null, null, "databasechangelog%", new String[] { "TABLE" });
	
	        // Iterate through each table
	        while (tablesResultSet.next()) {
	            // The lower-case pattern matches the table names as PostgreSQL stores unquoted
	            // names. Any other table that starts with this prefix is only logged and ignored.
	            tableName = tablesResultSet.getString("TABLE_NAME");
	            ResultSet columnsResultSet = dbMetaData.getColumns(null, null, tableName, "%");
	            if (logger.isTraceEnabled()) {
	            	logger.trace("Table: " + tableName);
	            }
	            // The existence checks ignore case, but the column checks below compare exact
	            // lower-case table names and upper-case column names, so they match only that
	            // casing.
	            if (tableName.equalsIgnoreCase(DATABASECHANGELOG.toLowerCase())) {
	            	databaseChangeLogExists = true;
	            	
	            } else if (tableName.equalsIgnoreCase(DATABASECHANGELOGLOCK.toLowerCase())) {
	            	databaseChangeLogLockExists = true;
	            	
	            } else {
	            	logger.info("Ignoring table: " + tableName);
	            }
	            // Iterate through each column in the table
	            while (columnsResultSet.next()) {
	                columnName = columnsResultSet.getString("COLUMN_NAME");
	                typeName = columnsResultSet.getString("TYPE_NAME");
	                columnSize = columnsResultSet.getString("COLUMN_SIZE");
	                nullable = columnsResultSet.getString("NULLABLE");
	
	                if (logger.isTraceEnabled()) {
		                logger.trace(" Column: " + columnName + ", Type: " + typeName + ", Size: " + columnSize + ", Nullable: " + nullable);
	                }
	                
	                // The exact upper-case LOCKED column is the marker the code reads as a lock
	                // table created by version 2; the lock table is then dropped below.
	                if (tableName.equals("databasechangeloglock") && columnName.equals("LOCKED")) {
	                	logger.info("Found databasechangeloglock table with columnName=LOCKED - this indicates that it was created by Liquibase version 2");
	                	databaseChangeLogLockCreatedByLiquibase2 = true;
	                } else if (tableName.equals("databasechangelog") && columnName.equals("COMMENTS")) { 
	                	logger.info("Found databasechangelog table with columnName=COMMENTS - this indicates that it was created by Liquibase version 2");
	                	databaseChangeLogCreatedByLiquibase2 = true;
	                }
	            }
	        }

	        if (databaseChangeLogExists) {
				// Liquibase prefixes each stored checksum with its checksum version. One row with
				// the '3:' prefix is enough to set the flag, so only the first row is read.
				final String sql = "SELECT * FROM DATABASECHANGELOG WHERE MD5SUM LIKE '3:%'" ;
	            if (logger.isDebugEnabled()) {
	                logger.debug("Executing: "+ sql);	
	            }
	            Statement statement = connection.createStatement();
	            ResultSet resultSet = statement.executeQuery(sql);
	            try {
	            	if (resultSet.next()) {
	            		final String md5sum = resultSet.getString("MD5SUM");
	            		logger.info("Found MD5SUM: " + md5sum + ", setting clearCheckSums=true");
	            		clearCheckSums = true;
	            	}
	            } finally {
	            	resultSet.close();
	            }
	        }

	    } finally {
	        // The connection is closed before any DDL runs, because the statements below go
	        // through adminDialect.executeSQL with the url and not through this connection.
	        connection.close();   
	    }

        // A missing table is not treated as an error, because Liquibase creates both tables itself
        // on its next run.
        if (!databaseChangeLogLockExists) {
        	logger.info("databasechangeloglock table does not exist - will let liquibase create it");
        	//no action
        }
        if (!databaseChangeLogExists) {
        	logger.info("databasechangelog table does not exist - will let liquibase create it");
        }
        // The table is dropped, not altered, because Liquibase recreates the lock table in its
        // current layout on the next update.
        if (databaseChangeLogLockExists && databaseChangeLogLockCreatedByLiquibase2) {
        	logger.info("databasechangeloglock table exists and was created by Liquibase version 2 - will drop and let liquibase recreate it");
        	final String sql = "DROP TABLE DATABASECHANGELOGLOCK";
        	logger.info("Executing: " + sql);
			adminDialect.executeSQL(url, sql);
        }
        if (databaseChangeLogExists && databaseChangeLogCreatedByLiquibase2) {
        	logger.info("databasechangelog table exists and was created by Liquibase version 2 - will alter");
   			// The quoted name matches the upper-case column exactly; PostgreSQL folds the unquoted
   			// target to lower-case comments.
   			final String sql = "ALTER TABLE databasechangelog RENAME COLUMN \"COMMENTS\" TO comments";
   			logger.info("Executing: " + sql);
   			adminDialect.executeSQL(url, sql);

        }
	}

}
