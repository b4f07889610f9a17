package z9.db.admindialect;

public class PostgreSQLAdminDialect extends AdminDialect {

	public PostgreSQLAdminDialect(String url, String jdbcDriverClassName, String username, String password) {
		super(url, jdbcDriverClassName, username, password);
	}

	@Override
	public String getLabel() {
		return "postgresql";
	}
}
