/*
 * Raises the priority to one above Liquibase's stock PostgresDatabase, so Liquibase picks this
 * class when it chooses a database for a PostgreSQL connection.
 */
package z9.db.upgrade;

import liquibase.database.core.PostgresDatabase;

/**
 * Liquibase's PostgreSQL database, preferred over the stock one wherever Liquibase picks a
 * database for a connection itself.
 */
public class CustomPostgresDatabase extends PostgresDatabase {

	@Override
	public int getPriority() {
		return super.getPriority() + 1;
	}
}
