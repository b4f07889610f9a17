/*
 * Every statement runs over a new connection to the postgres maintenance database as user
 * postgres. recreate records each name so that the shutdown hook can drop it. dbConfig only writes
 * a Hibernate properties file, so the database must be recreated before the config is used.
 */
package z9.db;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import z9.config.DbConfig;

/**
 * A fresh database of the tests' own on the local PostgreSQL, and the DbConfig naming it. The
 * databases made are dropped when the tests' JVM ends.
 */
public final class TestDb {

	public static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	private static final Set<String> made = ConcurrentHashMap.newKeySet();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> made.forEach(name -> {
			try {
				// FORCE drops the database even while connections to it remain open. A failure is
				// only printed, so the remaining databases still get dropped.
				execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			} catch (Exception e) {
				System.err.println("TestDb: cannot drop " + name + ": " + e);
			}
		})));
	}

	private TestDb() {
	}

	private static void execute(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	public static void recreate(String name) throws Exception {
		// Dropping first means a database left by an earlier run starts empty. The name goes into
		// the SQL unquoted, so it must be a plain identifier.
		execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
		execute("CREATE DATABASE " + name);
		made.add(name);
	}

	public static DbConfig dbConfig(String name) throws Exception {
		final File f = File.createTempFile("hibernate", ".properties");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "hibernate.connection.url=" + SERVER + name + "\nhibernate.connection.username=postgres\nhibernate.connection.password=\n"
				+ "hibernate.connection.driver_class=org.postgresql.Driver\nhibernate.dialect=org.hibernate.dialect.PostgreSQL10Dialect\n");
		final DbConfig result = new DbConfig();
		result.setHibernateConfigPath(f.getPath());
		return result;
	}
}
