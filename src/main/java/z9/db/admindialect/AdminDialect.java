package z9.db.admindialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the daemon does to its database outside Hibernate, for one kind of server: run SQL, back
 * it up and restore it.
 */
public abstract class AdminDialect {

	private final String url;
	private final String jdbcDriverClassName;
	private final String username;
	private final String password;

	protected AdminDialect(String url, String jdbcDriverClassName, String username, String password) {
		this.url = url;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.username = username;
		this.password = password;
	}

	/**
	 * The name of this kind of server in the master changelog's file name.
	 */
	public abstract String getLabel();

	public String getUrl() {
		return url;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Runs one statement on the database at url, as this dialect's user.
	 */
	public void executeSQL(String url, String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, username, password); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
