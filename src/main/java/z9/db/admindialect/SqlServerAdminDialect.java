/*
 * An AdminDialect for SQL Server that supplies only its label and hands its connection settings to
 * the base class.
 */
package z9.db.admindialect;

public class SqlServerAdminDialect extends AdminDialect {

	public SqlServerAdminDialect(String url, String jdbcDriverClassName, String username, String password) {
		super(url, jdbcDriverClassName, username, password);
	}

	@Override
	public String getLabel() {
		return "sqlserver";
	}
}
