/*
 * Loads the Hibernate connection settings from a properties file, lays the caller's overrides over
 * them, and picks the AdminDialect from the prefix of the connection URL. forDialect calls
 * loadProperties, so both paths see the same merged settings. The chosen dialect is built from the
 * URL, the driver class, the username and the password.
 */
package z9.db.admindialect;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.Set;

import z9.om.KeyValuePair;

/**
 * Reads the Hibernate properties file with its overrides, and picks the admin dialect for the
 * server its connection URL names.
 */
public final class AdminDialectMgr {

	/**
	 * Keys read from the merged properties; forDialect passes the values of all four to the
	 * dialect's constructor.
	 */
	public static final String URL = "hibernate.connection.url";
	public static final String DRIVER = "hibernate.connection.driver_class";
	public static final String USERNAME = "hibernate.connection.username";
	public static final String PASSWORD = "hibernate.connection.password";

	private AdminDialectMgr() {
	}

	/**
	 * A missing or unreadable file throws before any override is applied. An override replaces the
	 * file's value for the same key, and a null set means the file alone is used.
	 */
	public static Properties loadProperties(String hibernateConfigPath, @CheckForNull Set<KeyValuePair> overrides) throws IOException {
		final Properties result = new Properties();
		try (Reader r = new FileReader(new File(hibernateConfigPath))) {
			result.load(r);
		}
		if (overrides != null) {
			for (KeyValuePair kv : overrides) {
				result.setProperty(kv.getKey(), kv.getValue());
			}
		}
		return result;
	}

	public static AdminDialect forDialect(String hibernateConfigPath, @CheckForNull Set<KeyValuePair> overrides) throws IOException {
		final Properties p = loadProperties(hibernateConfigPath, overrides);
		final String url = p.getProperty(URL, "");
		// An absent URL becomes "", which matches neither prefix and so reaches the
		// IllegalArgumentException below. An absent driver class falls back to each server's stock
		// JDBC driver; username and password may stay null.
		if (url.startsWith("jdbc:postgresql:")) {
			return new PostgreSQLAdminDialect(url, p.getProperty(DRIVER, "org.postgresql.Driver"), p.getProperty(USERNAME), p.getProperty(PASSWORD));
		}
		if (url.startsWith("jdbc:sqlserver:")) {
			return new SqlServerAdminDialect(url, p.getProperty(DRIVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver"), p.getProperty(USERNAME), p.getProperty(PASSWORD));
		}
		throw new IllegalArgumentException("No admin dialect for " + URL + "=" + url + " in " + hibernateConfigPath);
	}
}
