/*
 * Builds the JAXB context first, so an unbindable class fails before any database work is done. It
 * then builds a Hibernate SessionFactory over every entity class and saves the whole graph in one
 * transaction. A second, fresh session reads the graph back, so every value comes from the
 * database. The schema is created by plain JDBC before the factory exists and is dropped in
 * finally after the factory has closed.
 */
package z9.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.DevType;
import z9.om.dev.DevTypeRestriction;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.claim.DevClaimAction;
import z9.om.dev.claim.DevClaimActionType;
import z9.om.dev.claim.RedirectDevClaimAction;
import z9.om.dev.state.BypassState;
import z9.om.dev.state.CompoundDevStateRestriction;
import z9.om.dev.state.DevAspectStateRestriction;
import z9.om.dev.types.Door;
import z9.om.evt.EvtRestriction;
import z9.om.policy.EvtPolicyTrigger;
import z9.om.policy.Policy;

/**
 * The model maps on Hibernate (PostgreSQL, in a schema of its own) and binds to JAXB; restrictions and a
 * RedirectDevClaimAction are saved and read back.
 */
class ModelMappingTest {
	/**
	 * sql() and Hibernate connect with the same URL and user, so they see the same schema.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/z9test";
	/**
	 * A schema of its own keeps the create-drop tables apart from other tests' tables in the same
	 * database. It is dropped with CASCADE even when an assertion fails.
	 */
	private static final String SCHEMA = "om_mapping_test";

	@Test
	void restrictionsAndRedirectDevClaimActionAreSavedAndReadBack() throws Exception {
		JAXBContext.newInstance(AllObjectModelClasses.ENTITIES);
		sql("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
		// create-drop has Hibernate create the tables when the factory is built and drop them when
		// it closes. default_schema puts unqualified tables in SCHEMA.
		final Configuration cfg = new Configuration()
				.setProperty("hibernate.connection.url", URL)
				.setProperty("hibernate.connection.username", "postgres")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect")
				.setProperty("hibernate.default_schema", SCHEMA)
				.setProperty("hibernate.hbm2ddl.auto", "create-drop");
		for (Class<?> c : AllObjectModelClasses.ENTITIES) {
			cfg.addAnnotatedClass(c);
		}
		try (SessionFactory sf = cfg.buildSessionFactory()) {
			final Door door = new Door();
			final Policy policy = new Policy();
			final CompoundDevStateRestriction compound = new CompoundDevStateRestriction(new DevAspectStateRestriction());
			final RedirectDevClaimAction redirect = new RedirectDevClaimAction();
			try (Session s = sf.openSession()) {
				s.beginTransaction();
				// The door is saved first, so the GeneralDevRestriction built from it refers to a
				// persistent device that has a unid.
				s.save(door);
				policy.setExecuteOnDevRestriction(new GeneralDevRestriction(door));
				policy.getExecuteOnDevRestriction().setDevTypeRestriction(new DevTypeRestriction(DevType.DOOR));
				final EvtPolicyTrigger trigger = new EvtPolicyTrigger();
				// These getters are chained without null checks, so a new EvtPolicyTrigger must
				// already hold its nested restrictions ready to modify.
				trigger.getEvtRestriction().getEvtModifiersRestriction().getEvtModifiers().setArmed(true);
				trigger.getEvtRestriction().getEvtSeverityRestriction().setEmptyIsNone(true);
				policy.getStartTriggers().add(trigger);
				s.save(policy);
				// The one-argument constructor puts the aspect at index 0 of
				// getDevAspectStateRestrictions(), which get(0) relies on both here and after
				// reloading.
				compound.getDevAspectStateRestrictions().get(0).getBypassStateRestriction().getBypassStates().add(BypassState.BYPASSED);
				s.save(compound);
				final EncryptionKeyRef key = new EncryptionKeyRef();
				key.setKeyIdentifier("key1");
				s.save(key);
				redirect.setAddress("10.0.0.2");
				redirect.setPort(8443);
				redirect.setCert(key);
				s.save(redirect);
				// After this commit the reads below use a new session, so they cannot be answered
				// from the first session's cache.
				s.getTransaction().commit();
			}
			try (Session s = sf.openSession()) {
				final GeneralDevRestriction g = s.get(Policy.class, policy.getUnid()).getExecuteOnDevRestriction();
				assertEquals(door.getUnid(), g.getSpecificDevRestriction().getDevs().iterator().next().getUnid());
				assertEquals(Set.of(DevType.DOOR), g.getDevTypeRestriction().getDevTypes());
				// The zone type restriction was never set and must come back empty.
				assertTrue(g.getZoneTypeRestriction().isEmpty());
				final EvtRestriction e = ((EvtPolicyTrigger) s.get(Policy.class, policy.getUnid()).getStartTriggers().get(0)).getEvtRestriction();
				assertTrue(e.getEvtModifiersRestriction().getEvtModifiers().getArmed());
				assertTrue(e.getEvtSeverityRestriction().isNone());
				final CompoundDevStateRestriction c = s.get(CompoundDevStateRestriction.class, compound.getUnid());
				assertFalse(c.isEmpty());
				assertEquals(Set.of(BypassState.BYPASSED), c.getDevAspectStateRestrictions().get(0).getBypassStateRestriction().getBypassStates());

				// Loading through the base class DevClaimAction checks that the mapping returns
				// the RedirectDevClaimAction subclass, with its type, address, port and key
				// reference intact.
				final DevClaimAction a = s.get(DevClaimAction.class, redirect.getUnid());
				assertEquals(DevClaimActionType.REDIRECT, a.getType());
				final RedirectDevClaimAction r = (RedirectDevClaimAction) a;
				assertEquals("10.0.0.2", r.getAddress());
				assertEquals(8443, r.getPort());
				assertEquals("key1", r.getCert().getKeyIdentifier());
			}
		} finally {
			sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		}
	}

	/**
	 * Runs one statement on its own JDBC connection, because the schema must exist before the
	 * factory is built and must be dropped after it closes.
	 */
	private static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
