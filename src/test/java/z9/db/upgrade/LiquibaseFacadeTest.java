/*
 * Runs Liquibase operations through LiquibaseFacade on a recreated test database and checks the
 * results with plain JDBC queries. Each withFacade call opens a facade on the test DbConfig, runs
 * the given operations and closes the facade even when one of them throws.
 */
package z9.db.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import z9.db.TestDb;

class LiquibaseFacadeTest {

	static final String DB = "z9test_liquibase";
	static final String CHANGELOG = "z9/db/upgrade/test-changelog.xml";

	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(TestDb.SERVER + DB, "postgres", ""); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			// Reads only the first column of the first row; an empty result gives null.
			return r.next() ? r.getString(1) : null;
		}
	}

	/**
	 * Unlike Consumer, this interface lets the lambdas throw checked exceptions.
	 */
	interface Op {
		void run(LiquibaseFacade f) throws Exception;
	}

	static void withFacade(Op op) throws Exception {
		final LiquibaseFacade f = new LiquibaseFacade(TestDb.dbConfig(DB));
		try {
			op.run(f);
		} finally {
			f.close();
		}
	}

	@Test
	void updatesSyncsUpgradesAndGenerates() throws Exception {
		TestDb.recreate(DB);
		// One facade serves several operations until it is closed.
		final StringWriter sql = new StringWriter();
		withFacade(f -> {
			f.update(CHANGELOG);
			// The second update finds the changeset already recorded, so the tracking table still
			// holds one row.
			f.update(CHANGELOG);
			f.changelogSyncSQL(LiquibaseFacade.MASTER_CHANGELOG("postgresql"), sql);
		});
		assertEquals("1", query("SELECT count(*) FROM databasechangelog"), "applied once");
		assertEquals("0", query("SELECT count(*) FROM lbtest"));
		assertTrue(sql.toString().contains("INSERT INTO databasechangelog"), sql.toString());

		final File out = File.createTempFile("changelog", ".xml");
		withFacade(f -> f.generateChangeLog(out));
		assertTrue(Files.readString(out.toPath()).contains("lbtest"));

		// A tracking table of an older Liquibase: its checksums are cleared and computed anew.
		try (Connection c = DriverManager.getConnection(TestDb.SERVER + DB, "postgres", ""); Statement s = c.createStatement()) {
			s.execute("UPDATE databasechangelog SET md5sum = '3:0123'");
		}
		withFacade(f -> {
			f.updateChangeLogTablesIfNeeded();
			f.update(CHANGELOG);
		});
		// The stored checksum's prefix went from the 3: written above to 9:, so it was recomputed.
		assertTrue(query("SELECT md5sum FROM databasechangelog").startsWith("9:"));
	}
}
