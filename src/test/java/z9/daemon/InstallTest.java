/*
 * Writes a minimal daemon configuration that points at a recreated test database with node 7, then
 * starts and stops the daemon twice. The first start must report a new database and the second
 * must not. Both times the test reads back the install data and expects the same counts, so the
 * second start must add nothing.
 */
package z9.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.config.DbMaintenanceDriverConfig;
import z9.config.MercuryDriverConfig;
import z9.config.PolicyDriverConfig;
import z9.config.SpCoreDriverConfig;
import z9.db.TestDb;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.AppPrivRole;
import z9.om.policy.EvtColorPolicyAssertion;
import z9.om.policy.IncidentPolicyAssertion;
import z9.om.policy.Policy;
import z9.om.report.Report;

/**
 * The daemon fills a new database with the brand's install data, once.
 */
class InstallTest {

	static final String DB = "z9test_install";

	@Test
	void installsANewDatabaseOnce() throws Exception {
		TestDb.recreate(DB);
		final File f = File.createTempFile("z9daemon", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers/>"
				+ "<dbConfig hibernateConfigPath=\"" + TestDb.dbConfig(DB).getHibernateConfigPath() + "\"/>"
				+ "<nodeConfig nodeUuid=\"6a1f0d2e-0000-0000-0000-000000000007\" nodeId=\"7\" nodeName=\"n7\"/></ns2:z9DaemonConfig>");
		// The second pass runs on the same database, so any install data written again would
		// change the counts below.
		for (int start = 0; start < 2; ++start) {
			final Z9Daemon daemon = Z9Daemon.start(new String[] {"-config", f.getPath()});
			try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
				assertEquals(start == 0, daemon.daemonGlobals.dbMgr.isNewDatabase());
				// The migration changelog table must hold rows after each start.
				assertTrue(((Number) s.createNativeQuery("select count(*) from databasechangelog").uniqueResult()).intValue() > 0);

				// uniqueResult throws if more than one Cred exists, so a repeated install would
				// fail here.
				final Cred admin = (Cred) s.createQuery("from Cred").uniqueResult();
				assertEquals("admin", admin.getUsername());
				// The password check is case-sensitive: admin passes and Admin fails.
				assertTrue(admin.checkPassword("admin"));
				assertFalse(admin.checkPassword("Admin"));
				assertEquals("Admin Admin", admin.getCredHolder().getName());
				assertEquals(Set.of(AppPrivRole.ANY_ADMIN), ((AppPriv) admin.getPrivBindings().get(0).getPriv()).getAppPrivRoles());

				assertEquals(4, list(s, AppPriv.class).size());
				assertEquals(4, list(s, CredTemplate.class).stream()
						.filter(t -> (t.getCardPinTemplate() != null) && Integer.valueOf(8).equals(t.getCardPinTemplate().getMinPinLength())
						&& Integer.valueOf(8).equals(t.getCardPinTemplate().getMaxPinLength())).count());
				assertEquals(20, list(s, Report.class).size());
				final List<Policy> policies = list(s, Policy.class);
				assertEquals(3, policies.stream().filter(p -> p.getAssertions().get(0) instanceof EvtColorPolicyAssertion).count());
				assertEquals(4, policies.stream().filter(p -> p.getAssertions().get(0) instanceof IncidentPolicyAssertion).count());
				for (Class<?> c : List.of(DbMaintenanceDriverConfig.class, SpCoreDriverConfig.class, PolicyDriverConfig.class, MercuryDriverConfig.class)) {
					// Sums the node ids of each config type: a single config on node 7 gives 7,
					// while a second copy on that node would give 14.
					assertEquals(7L, list(s, c).stream().map(o -> ((z9.config.DriverConfig) o).getNodeId()).reduce(0L, Long::sum), c.getSimpleName());
				}
			} finally {
				// Stops the daemon even when an assertion fails, before the next start or the end
				// of the test.
				daemon.stop();
			}
		}
	}

	/**
	 * Builds the HQL from the simple class name, so each class must be mapped under that entity
	 * name.
	 */
	static <T> List<T> list(Session s, Class<T> c) {
		return s.createQuery("from " + c.getSimpleName(), c).list();
	}
}
