/*
 * Opens the daemon's database and builds the Hibernate session factory over the given entity
 * classes. The constructor first asks JDBC whether the Liquibase change log table exists. Without
 * it, the database counts as new and Hibernate creates the tables while the factory is built. With
 * it, Liquibase updates the schema before the factory is built. For a new database the caller then
 * calls install once. close releases the factory and clears the static opened reference.
 */
package z9.db;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

import z9.config.DbConfig;
import z9.db.admindialect.AdminDialect;
import z9.db.admindialect.AdminDialectMgr;
import z9.db.upgrade.LiquibaseFacade;
import z9.meta.ObjectModel;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * The daemon's database. A new one (no Liquibase change log yet) gets its tables from the
 * Hibernate mapping; install then saves its first data and marks every change set of the master
 * change log as run. An existing one is brought up to date by Liquibase.
 */
public class DbMgr {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DbMgr.class, "z9.db", "DbMgr");

	private final AdminDialect adminDialect;
	private final SessionFactory sessionFactory;
	private final ObjectModel objectModel;
	/**
	 * Fixed at construction, so it stays true in this process even after install has run.
	 */
	private final boolean newDatabase;

	/**
	 * The database opened last in this process (the daemon opens one), for static look-ups.
	 */
	private static volatile DbMgr opened;

	public DbMgr(DbConfig dbConfig, Class<?>... entityClasses) throws Exception {
		// The properties and the dialect are read from the same path and overrides, so the
		// dialect's url and credentials are those Hibernate connects with.
		final Properties properties = AdminDialectMgr.loadProperties(dbConfig.getHibernateConfigPath(), dbConfig.getHibernateConfigOverrideProperties());
		adminDialect = AdminDialectMgr.forDialect(dbConfig.getHibernateConfigPath(), dbConfig.getHibernateConfigOverrideProperties());
		// Checked before the factory is built, because building it for a new database is what
		// creates the tables.
		newDatabase = !changeLogExists();
		final Configuration configuration = new Configuration().addProperties(properties);
		if (newDatabase) {
			logger.info("New database " + adminDialect.getUrl() + ": creating its tables");
			// With "update", Hibernate creates the tables missing from the mapping when
			// buildSessionFactory runs.
			configuration.setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
		} else {
			final LiquibaseFacade liquibaseFacade = new LiquibaseFacade(adminDialect);
			try {
				// The change log tables are brought to the current Liquibase format before update
				// reads them. close runs in finally, so a failed update still releases the facade
				// and the constructor throws.
				liquibaseFacade.updateChangeLogTablesIfNeeded();
				liquibaseFacade.update();
			} finally {
				liquibaseFacade.close();
			}
		}
		for (Class<?> c : entityClasses) {
			configuration.addAnnotatedClass(c);
		}
		sessionFactory = configuration.buildSessionFactory();
		objectModel = new ObjectModel().configure(entityClasses);
		// Set last, so opened never points at a manager whose factory failed to build; a later
		// DbMgr replaces it.
		opened = this;
	}

	/**
	 * Null before any DbMgr has been built, and after the opened one is closed.
	 */
	@CheckForNull
	public static DbMgr opened() {
		return opened;
	}

	/**
	 * Uses a plain JDBC connection because no session factory exists yet. Names are compared
	 * ignoring case, since servers differ in the case they store unquoted table names in.
	 */
	private boolean changeLogExists() throws Exception {
		try (Connection c = DriverManager.getConnection(adminDialect.getUrl(), adminDialect.getUsername(), adminDialect.getPassword());
				ResultSet tables = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
			while (tables.next()) {
				if (LiquibaseFacade.DATABASECHANGELOG.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isNewDatabase() {
		return newDatabase;
	}

	/**
	 * Saves a new database's first data in order, in one transaction, then marks the master
	 * change log as run, so a database whose install failed is installed again at the next
	 * start.
	 */
	public void install(List<Object> data) throws Exception {
		// The session is closed before Liquibase runs, so changelogSync is reached only after the
		// commit succeeded. Objects are saved in list order, each after setAutoProperties has
		// filled it.
		try (Session session = openSession()) {
			session.beginTransaction();
			for (Object o : data) {
				DbFacade.setAutoProperties(o);
				session.save(o);
			}
			DbFacade.flushAndCommit(session);
		}
		final LiquibaseFacade liquibaseFacade = new LiquibaseFacade(adminDialect);
		try {
			liquibaseFacade.changelogSync(LiquibaseFacade.MASTER_CHANGELOG(adminDialect.getLabel()));
		} finally {
			liquibaseFacade.close();
		}
		logger.info("Installed " + data.size() + " objects");
	}

	public Session openSession() {
		return sessionFactory.openSession();
	}

	/**
	 * A session whose changes the interceptor sees.
	 */
	public Session openSession(Interceptor interceptor) {
		return sessionFactory.withOptions().interceptor(interceptor).openSession();
	}

	public AdminDialect getAdminDialect() {
		return adminDialect;
	}

	public ObjectModel getObjectModel() {
		return objectModel;
	}

	public void close() {
		// Clears opened only when it still points here, so closing an older manager leaves a newer
		// one visible.
		if (opened == this) {
			opened = null;
		}
		sessionFactory.close();
	}
}
