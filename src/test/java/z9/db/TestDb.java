package z9.db;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import z9.config.DbConfig;

/**
 * A fresh database of the tests' own on the local PostgreSQL, and the DbConfig naming it.
 */
public final class TestDb {

	public static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	private TestDb() {
	}

	public static void recreate(String name) throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + name);
		}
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
