/*
 * Builds one credential graph in a freshly recreated test database. It then checks that
 * ObjectModel carries that graph through JSON, JAXB XML, a Java-serialized intermediate form, URI
 * form deltas and the MQ change element. It also checks that Session_ObjRefResolver finds the
 * saved entities by unid or by uuid. setUp runs once and commits the template, two holders and the
 * credential through one Session; both tests reuse that session and tearDown closes it. The form
 * delta is applied to the object decoded from JSON.
 */
package z9.meta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.TestDb;
import z9.meta.intermediate.EmptyConstruction_ObjRefResolver;
import z9.meta.intermediate.ObjContent;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.Session_ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.om.AllObjectModelClasses;
import z9.om.cred.CardPin;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.credholder.CredHolder;
import z9.om.mq.DbChangeMqElement;
import z9.xml.CredList;

class ObjectModelTest {

	static DbMgr dbMgr;
	static ObjectModel om;
	static Session session;
	static Cred cred;
	static CredHolder holder2;

	@BeforeAll
	static void setUp() throws Exception {
		TestDb.recreate("z9test_meta");
		dbMgr = new DbMgr(TestDb.dbConfig("z9test_meta"), AllObjectModelClasses.ENTITIES);
		om = dbMgr.getObjectModel();
		session = dbMgr.openSession();
		session.beginTransaction();
		final CredTemplate template = new CredTemplate();
		template.setName("Card");
		final CredHolder holder = new CredHolder();
		holder.setName("Ann Example");
		holder2 = new CredHolder();
		holder2.setName("Bob Example");
		cred = new Cred();
		cred.setName("Ann's card");
		cred.setIdNum("17");
		cred.setCredTemplate(template);
		cred.setCredHolder(holder);
		cred.setCardPin(new CardPin());
		cred.getCardPin().setCredNum(BigInteger.valueOf(4242));
		// setAutoProperties runs on each object before its save. The list order saves the template
		// and both holders ahead of the credential that refers to them.
		for (Object o : List.of(template, holder, holder2, cred)) {
			DbFacade.setAutoProperties(o);
			session.save(o);
		}
		// Committed once, before any test runs. The session stays open afterwards and keeps these
		// instances in its cache, so references resolved through it give back the very same
		// objects, which assertSame checks.
		DbFacade.flushAndCommit(session);
	}

	@AfterAll
	static void tearDown() {
		session.close();
		dbMgr.close();
	}

	@Test
	void carriesAnEntityAsJsonXmlAndIntermediate() throws Exception {
		// JSON and back: the template and holder travel as references and resolve in the session.
		final JSONObject json = (JSONObject) om.json().toJson(om.toIntermediate(cred, null, null));
		assertEquals("Card", json.getJSONObject("credTemplate").getString("name"));
		assertEquals(4242, json.getJSONObject("cardPin").getInt("credNum"));
		// Reparsing json.toString() tests the text form rather than the in-memory JSONObject.
		final ObjContent content = om.json().jsonToObjContent(new JSONObject(json.toString()), Cred.class);
		// The resolver turns the template and holder references back into the session's own
		// instances, hence assertSame on the template.
		final Cred back = (Cred) om.fromIntermediate(content, new ArrayList<>(), new Session_ObjRefResolver(session));
		assertSame(cred.getCredTemplate(), back.getCredTemplate());
		assertEquals(cred.getUnid(), back.getUnid());
		assertEquals(BigInteger.valueOf(4242), back.getCardPin().getCredNum());

		// XML through JAXB.
		final String xml = om.xml().toXmlString_JAXB(new CredList(List.of(cred)), true, true, null, ObjectModel.NO_NAMESPACE_URI, null);
		assertTrue(xml.contains("idNum=\"17\"") && xml.contains("Ann Example"), xml);

		// A list root in intermediate form, serialized as over MQ, comes back with references as stubs.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The intermediate form of a List root is written with plain Java serialization, as an MQ
		// element would carry it, and read back as an untyped Object.
		new ObjectOutputStream(bytes).writeObject(om.toIntermediate(List.of(cred), null, null));
		final Object received = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// This resolver has no session, so each reference becomes a new object holding only the
		// referenced unid: the unid is equal but the instance is different.
		final List<?> list = (List<?>) om.fromIntermediate(received, new ArrayList<>(), new EmptyConstruction_ObjRefResolver());
		final Cred stubbed = (Cred) list.get(0);
		assertEquals("17", stubbed.getIdNum());
		assertEquals(cred.getCredHolder().getUnid(), stubbed.getCredHolder().getUnid());
		assertNotSame(cred.getCredHolder(), stubbed.getCredHolder());

		// Form parameters as a delta: a value, an embedded path and a reference by unid.
		om.uriForm().applyParamsAsDelta(back, Map.of("idNum", "18", "cardPin.credNum", "7", "credHolder", holder2.getUnid().toString()), session);
		assertEquals("18", back.getIdNum());
		assertEquals(BigInteger.valueOf(7), back.getCardPin().getCredNum());
		assertSame(holder2, back.getCredHolder());
		assertThrows(ObjectModelParseException.class, () -> om.uriForm().applyParamsAsDelta(back, Map.of("cardPin.credNum", "x"), session));

		// A change of the entity, through its MQ form and back.
		final DbChange change = new DbChangeMqElement(new DbChange(DbChangeOp.DELETE, cred, om)).toDbChange();
		assertEquals(Cred.class, change.clazz);
		assertEquals(cred.getUnid(), change.unid);
	}

	@Test
	void resolvesReferencesInTheSession() throws Exception {
		final Session_ObjRefResolver r = new Session_ObjRefResolver(session);
		assertSame(cred, r.resolve(om, new ObjRef<>(Cred.class, cred.getUnid())));
		assertSame(cred, r.resolve(om, new ObjRef<>(Cred.class, null, null, cred.getUuid())));
		// The unid alone and the uuid alone both find the entity. Each of the following raises
		// UnresolvableObjRefException: a unid with a mismatched uuid, an unknown negative unid, an
		// unknown uuid, and a null unid.
		for (ObjRef<Cred> bad : List.of(new ObjRef<>(Cred.class, cred.getUnid(), null, "not-its-uuid"),
				new ObjRef<>(Cred.class, (Serializable) Integer.valueOf(-5)), new ObjRef<>(Cred.class, null, null, "no-such-uuid"), new ObjRef<>(Cred.class, (Serializable) null))) {
			assertThrows(UnresolvableObjRefException.class, () -> r.resolve(om, bad), bad.toString());
		}
	}
}
