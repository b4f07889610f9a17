/*
 * Starts a full Z9Daemon on a free port, with a temporary XML config and a recreated database. It
 * seeds a viewer login, devices, holders, credentials, evts, notifications and sync evts, then
 * drives the JSON endpoints over HTTP with Basic authentication as admin or viewer. The seeded
 * unids sit in static fields that the tests put into paths and compare with replies. Several tests
 * change the shared data, so each one works on its own evt codes or rows and stays independent of
 * what the others consume, delete or add.
 */
package z9.webapp.servlets.jsonapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.daemon.Z9Daemon;
import z9.db.DbFacade;
import z9.db.TestDb;
import z9.om.Node;
import z9.om.cred.Cred;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.om.notification.NotificationQueueCredRef;
import z9.om.sync.SyncEvt;

/**
 * The evt, notification, OAuth client, supervision, system notification, sync evt and
 * multi-change endpoints of a running daemon, over HTTP.
 */
class JsonApi2Test {

	/**
	 * Each user string is user:password for the Basic header. VIEWER is the login seeded in start
	 * with one AppPriv binding and is used to probe role refusals.
	 */
	static final String ADMIN = "admin:admin", VIEWER = "viewer:pw", DB = "z9test_api2";
	static Z9Daemon daemon;
	static String base;
	/**
	 * Unids of the seeded rows, filled in by start and read by the tests.
	 */
	static int reader, controller, holder, cred, adminNote, viewerNote, updHolder, delCred;
	/**
	 * evts keeps the five seeded evt unids in creation order, which the list tests check against
	 * newest-first and ascending pages.
	 */
	static final int[] evts = new int[5];
	static final int[] syncEvts = new int[3];

	@BeforeAll
	static void start() throws Exception {
		TestDb.recreate(DB);
		final int port;
		// Binding port 0 gets a free port from the OS; the socket is closed at once so that the
		// daemon can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The daemon reads its setup from this file: JsonApiTest.Recorder as the driver, the test
		// database's Hibernate config, a node identity and the web server port.
		final File f = File.createTempFile("z9daemon", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers><driver>" + JsonApiTest.Recorder.class.getName() + "</driver></drivers>"
				+ "<dbConfig hibernateConfigPath=\"" + TestDb.dbConfig(DB).getHibernateConfigPath() + "\"/>"
				+ "<nodeConfig nodeUuid=\"6a1f0d2e-0000-0000-0000-00000000000a\" nodeId=\"10\" nodeName=\"n10\"/><webServerConfig port=\"" + port + "\"/></ns2:z9DaemonConfig>");
		daemon = Z9Daemon.start(new String[] {"-config", f.getPath()});
		base = "http://127.0.0.1:" + port + "/json";
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			s.beginTransaction();
			final Cred viewer = new Cred();
			viewer.setUsername("viewer");
			// The hash is stored, so the viewer logs in with the plain password given in VIEWER.
			viewer.setPassword(Cred.hashPassword("pw"));
			final CredPrivBinding binding = new CredPrivBinding();
			binding.setCred(viewer);
			binding.setPriv(save(s, new AppPriv()));
			viewer.getPrivBindings().add(binding);
			save(s, viewer);
			// Takes any existing Node; setMaxResults(1) keeps uniqueResult from failing when there
			// are several.
			final Node node = (Node) s.createQuery("from Node").setMaxResults(1).uniqueResult();
			final Controller c = new Controller();
			c.setName("Ctl 1");
			c.setNode(node);
			controller = save(s, c).getUnid();
			final CredReader r = new CredReader();
			r.setName("Reader 1");
			r.setNode(node);
			// The reader's physical parent is the controller, and the saved evt later shows that
			// controller as evtControllerRef although only the reader was posted.
			r.setPhysicalParent(c);
			reader = save(s, r).getUnid();
			final CredHolder h = new CredHolder();
			h.setName("Holder A");
			holder = save(s, h).getUnid();
			final Cred card = new Cred();
			card.setName("Card A");
			card.setCredHolder(h);
			cred = save(s, card).getUnid();
			final CredHolder h2 = new CredHolder();
			h2.setName("Holder B");
			updHolder = save(s, h2).getUnid();
			final Cred card2 = new Cred();
			card2.setName("Card B");
			delCred = save(s, card2).getUnid();
			// Listed: 0 GRANTED, 1 DENIED, 2 GRANTED consumed; changed: 3, 4 SENSOR_ACTIVE.
			final EvtCode[] codes = {EvtCode.DOOR_ACCESS_GRANTED, EvtCode.DOOR_ACCESS_DENIED, EvtCode.DOOR_ACCESS_GRANTED, EvtCode.SENSOR_ACTIVE, EvtCode.SENSOR_ACTIVE};
			for (int i = 0; i < codes.length; i++) {
				final Evt e = new Evt();
				e.setEvtCode(codes[i]);
				// Only index 2 is consumed, so consumed=false finds 2 of the 3 GRANTED or DENIED
				// evts.
				e.setConsumed(i == 2);
				e.setHwDateTime(new DateTime());
				evts[i] = save(s, e).getUnid();
			}
			// Two notifications go into admin's queue and one into viewer's, which the per-user
			// counts rely on.
			adminNote = note(s, "admin", "A1");
			note(s, "admin", "A2");
			viewerNote = note(s, "viewer", "V1");
			for (int i = 0; i < syncEvts.length; i++) {
				final SyncEvt e = new SyncEvt();
				e.setSyncEvtCode("SENT");
				syncEvts[i] = save(s, e).getUnid();
			}
			s.getTransaction().commit();
		}
	}

	static int note(Session s, String username, String subject) {
		// Finds the user's queue by owner username. A queue is created only when none exists, so
		// uniqueResult sees at most one per user.
		NotificationQueue q = (NotificationQueue) s.createQuery("from NotificationQueue where ownerCred.username = :u").setParameter("u", username).uniqueResult();
		if (q == null) {
			q = new NotificationQueue();
			q.setOwnerCred(new NotificationQueueCredRef(username));
			save(s, q);
		}
		final Notification n = new Notification();
		n.setQueue(q);
		n.setSubject(subject);
		return save(s, n).getUnid();
	}

	static <T> T save(Session s, T o) {
		// Every seeded object gets its auto properties before save. Returning o lets callers chain
		// getUnid() on the saved object.
		DbFacade.setAutoProperties(o);
		s.save(o);
		return o;
	}

	@AfterAll
	static void stop() throws Exception {
		daemon.stop();
	}

	/**
	 * Keeps the status, body and headers so tests can check error codes and the CSV download
	 * header, not only the JSON.
	 */
	record Reply(int status, String body, java.net.http.HttpHeaders headers) {
		JSONObject json() {
			return new JSONObject(body);
		}
	}

	static Reply call(String user, String path, String contentType, String body) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		// A null body leaves the builder's default GET. Any body, even an empty one, makes a POST
		// with the given content type.
		if (body != null) {
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		}
		// A new HttpClient per call, with no cookies carried over, so every request authenticates
		// on its own.
		final HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		return new Reply(r.statusCode(), r.body(), r.headers());
	}

	static JSONObject get(String path) throws Exception {
		return ok(call(ADMIN, path, null, null));
	}

	static JSONObject post(String path, JSONObject body) throws Exception {
		return ok(call(ADMIN, path, "application/json", body.toString()));
	}

	static JSONObject ok(Reply r) {
		// The body is the failure message, so a failed call shows the server's error.
		assertEquals(200, r.status(), r.body());
		return r.json();
	}

	/**
	 * The repeated parameter puts both codes into the restriction. It matches evts 0, 1 and 2 and
	 * nothing that other tests add or change.
	 */
	static final String LISTED = "evtCodeRestriction.evtCodes=DOOR_ACCESS_GRANTED&evtCodeRestriction.evtCodes=DOOR_ACCESS_DENIED";

	@Test
	void listsShowsAndExportsEvts() throws Exception {
		JSONObject r = get("/evt/list?" + LISTED);
		// Default order is newest first: count is the total number of matches, and the first entry
		// is evts[2], the last one seeded.
		assertEquals(3, r.getInt("count"));
		assertEquals(evts[2], r.getJSONArray("instanceList").getJSONObject(0).getInt("unid"));
		// With offset=1, max=1 and asc over evts 0, 1 and 2, the page skips evts[0] and holds
		// evts[1], while count still reports all 3.
		r = get("/evt/list?offset=1&max=1&order=asc&" + LISTED);
		assertEquals(3, r.getInt("count"));
		assertEquals(evts[1], r.getJSONArray("instanceList").getJSONObject(0).getInt("unid"));
		assertEquals(2, get("/evt/list?consumed=false&" + LISTED).getInt("count"));
		assertEquals(1, get("/evt/list?evtCodeRestriction.evtCodes=DOOR_ACCESS_DENIED").getInt("count"));

		final Reply xml = call(ADMIN, "/evt/list?format=xml&evtCodeRestriction.evtCodes=DOOR_ACCESS_DENIED", null, null);
		assertTrue(xml.body().contains("<EvtList") && xml.body().contains("DOOR_ACCESS_DENIED") && !xml.body().contains("GRANTED"), xml.body());
		final Reply csv = call(ADMIN, "/evt/list?format=csv&" + LISTED, null, null);
		assertEquals("attachment; filename=\"Events.csv\"", csv.headers().firstValue("Content-Disposition").orElse(null));
		// Four lines: a header with quoted column names, then one row for each of the 3 listed
		// evts.
		assertEquals(4, csv.body().split("\n").length, csv.body());
		assertTrue(csv.body().split("\n")[0].contains("\"evtCode\""), csv.body());

		final JSONObject shown = get("/evt/show/" + evts[1]).getJSONObject("instance");
		assertEquals("DOOR_ACCESS_DENIED", shown.getString("evtCode"));
		// No licence: every evt asked for is NOT_LEDGERED, each once.
		final JSONArray ledger = get("/evt/ledgerStatus?uuids=" + shown.getString("uuid") + ",,x-1," + shown.getString("uuid")).getJSONArray("instanceList");
		// The duplicate uuid collapses and the empty entry is dropped, leaving the shown evt first
		// and x-1 second.
		assertEquals(2, ledger.length());
		assertEquals(shown.getString("uuid"), ledger.getJSONObject(0).getString("uuid"));
		assertEquals("NOT_LEDGERED", ledger.getJSONObject(1).getString("status"));
		assertEquals(404, call(ADMIN, "/evt/show/999999", null, null).status());
	}

	@Test
	void savesEvtsWithExpandedRefs() throws Exception {
		// Only unids are posted for the device and the credential. The reply fills in their names
		// and adds controller, node and holder refs derived from them.
		final JSONObject saved = post("/evt/save", new JSONObject().put("evtCode", "EXIT_REQUESTED").put("evtDevRef", new JSONObject().put("unid", reader))
				.put("evtCredRef", new JSONObject().put("unid", cred))).getJSONObject("instance");
		assertEquals("Reader 1", saved.getJSONObject("evtDevRef").getString("name"));
		assertEquals(controller, saved.getJSONObject("evtControllerRef").getInt("unid"));
		assertFalse(saved.getJSONObject("evtNodeRef").isNull("unid"));
		assertEquals("Card A", saved.getJSONObject("evtCredRef").getString("name"));
		assertEquals("Holder A", saved.getJSONObject("evtCredHolderRef").getString("name"));
		assertFalse(saved.isNull("dbDateTime"));
		// Recorder, the driver named in the config, must have received the saved evt.
		assertTrue(JsonApiTest.Recorder.evts.stream().anyMatch(e -> e.getUnid() == saved.getInt("unid")));
		// The form path; an evt without a code is refused.
		assertEquals(holder, ok(call(ADMIN, "/evt/save?evtCode=DURESS&evtCredHolderRef.unid=" + holder, "application/x-www-form-urlencoded", ""))
				.getJSONObject("instance").getJSONObject("evtCredHolderRef").getInt("unid"));
		// A JSON body with no evtCode gives 400 and a message naming the missing code.
		final Reply missing = call(ADMIN, "/evt/save", "application/json", "{\"data\":\"x\"}");
		assertEquals(400, missing.status());
		assertTrue(missing.body().contains("Missing EvtCode"), missing.body());
	}

	@Test
	void consumesAndDeletesEvts() throws Exception {
		final String changed = "evtCodeRestriction.evtCodes=SENSOR_ACTIVE";
		// The viewer is refused every consume, delete and save path, whatever the body.
		for (String path : List.of("/evt/consume/" + evts[3], "/evt/consumeList?" + changed, "/evt/delete/" + evts[3], "/evt/deleteList?" + changed, "/evt/save")) {
			assertEquals(403, call(VIEWER, path, "application/json", "{\"evtCode\":\"DURESS\"}").status(), path);
		}
		// Consuming evts[3] first leaves only evts[4] for consumeList, hence count 2 but consumed
		// 1.
		assertTrue(post("/evt/consume/" + evts[3], new JSONObject()).getJSONObject("instance").getBoolean("consumed"));
		JSONObject r = post("/evt/consumeList?max=-1&" + changed, new JSONObject());
		assertEquals(2, r.getInt("count"));
		assertEquals(1, r.getInt("consumed"));
		assertEquals(0, get("/evt/list?consumed=false&" + changed).getInt("count"));
		// Delete replies with an empty JSON object. Afterwards show gives 404 and deleteList finds
		// only evts[4].
		assertEquals("{}", post("/evt/delete/" + evts[3], new JSONObject()).toString());
		assertEquals(404, call(ADMIN, "/evt/show/" + evts[3], null, null).status());
		r = post("/evt/deleteList?" + changed, new JSONObject());
		assertEquals(1, r.getInt("deleted"));
		assertEquals(0, get("/evt/list?" + changed).getInt("count"));
	}

	@Test
	void servesEachUsersOwnNotifications() throws Exception {
		// Admin sees only its own two notifications, oldest first with asc. The viewer's note
		// gives 403 to admin on show, markRead and consume alike.
		JSONObject r = get("/notification/list?order=asc");
		assertEquals(2, r.getInt("count"));
		assertEquals("A1", r.getJSONArray("instanceList").getJSONObject(0).getString("subject"));
		assertEquals(2, get("/notification/count").getInt("instanceCount"));
		assertEquals("A1", get("/notification/show/" + adminNote).getJSONObject("instance").getString("subject"));
		assertEquals(403, call(ADMIN, "/notification/show/" + viewerNote, null, null).status());
		assertEquals(403, call(ADMIN, "/notification/markRead/" + viewerNote, null, null).status());
		assertEquals(403, call(ADMIN, "/notification/consume/" + viewerNote, null, null).status());
		assertEquals(1, ok(call(VIEWER, "/notification/list", null, null)).getInt("count"));

		final JSONObject read = post("/notification/markRead/" + adminNote, new JSONObject()).getJSONObject("instance");
		assertTrue(read.getBoolean("notificationRead"));
		assertEquals("admin", read.getString("lastModifiedBy"));
		assertFalse(read.isNull("lastModified"));
		// markRead accepts an empty JSON body and works for the viewer on its own note.
		assertTrue(ok(call(VIEWER, "/notification/markRead/" + viewerNote, "application/json", "")).getJSONObject("instance").getBoolean("notificationRead"));
		// Consuming removes the notification: the count drops from 2 to 1 and show gives 404.
		post("/notification/consume/" + adminNote, new JSONObject());
		assertEquals(1, get("/notification/count").getInt("instanceCount"));
		assertEquals(404, call(ADMIN, "/notification/show/" + adminNote, null, null).status());
		// The notification list refuses the xml format with 400.
		assertEquals(400, call(ADMIN, "/notification/list?format=xml", null, null).status());
	}

	@Test
	void oauthClientsSupervisionsAndSystemNotificationsCrud() throws Exception {
		for (String type : List.of("oauthClientRegistration", "supervision", "systemNotification")) {
			// A systemNotification is saved with no fields; the other two types are given a name.
			final JSONObject named = type.equals("systemNotification") ? new JSONObject() : new JSONObject().put("name", type + " A");
			// create returns an unsaved template, so its unid is null.
			assertTrue(get("/" + type + "/create").getJSONObject("instance").isNull("unid"));
			final JSONObject saved = post("/" + type + "/save", named).getJSONObject("instance");
			final int unid = saved.getInt("unid");
			assertEquals(saved.getString("uuid"), get("/" + type + "/show/" + unid).getJSONObject("instance").getString("uuid"));
			// edit takes the uuid where show takes the unid; both must return the same row.
			assertEquals(unid, get("/" + type + "/edit/" + saved.getString("uuid")).getJSONObject("instance").getInt("unid"));
			final JSONObject updated = post("/" + type + "/update/" + unid, named.has("name") ? new JSONObject().put("name", type + " B") : named).getJSONObject("instance");
			// An update that changes the name raises version by 1. The empty update of a
			// systemNotification leaves it as it was.
			assertEquals(saved.getInt("version") + (named.has("name") ? 1 : 0), updated.getInt("version"));
			assertTrue(get("/" + type + "/list?max=1").getInt("count") >= 1);
			assertTrue(get("/" + type + "/search?q=" + unid).getInt("count") >= 1);
			post("/" + type + "/delete/" + unid, new JSONObject());
			assertEquals(404, call(ADMIN, "/" + type + "/show/" + unid, null, null).status());
		}
		// With upsert=true, an update addressed to a uuid that was never seeded still succeeds and
		// returns the posted name.
		assertEquals("supervision B", post("/supervision/update/6a1f0d2e-0000-0000-0000-0000000000cc?upsert=true", new JSONObject().put("name", "supervision B"))
				.getJSONObject("instance").getString("name"));
		// Role checks: OAuth clients are for admins only, system notifications and supervisions are listed for all.
		assertEquals(403, call(VIEWER, "/oauthClientRegistration/list", null, null).status());
		assertEquals(200, call(VIEWER, "/supervision/list", null, null).status());
		assertEquals(403, call(VIEWER, "/supervision/save", "application/json", "{\"name\":\"s\"}").status());
		assertEquals(200, call(VIEWER, "/systemNotification/list", null, null).status());
		assertEquals(403, call(VIEWER, "/systemNotification/create", null, null).status());
		// An empty required field is a validation error.
		final Reply invalid = call(ADMIN, "/oauthClientRegistration/save", "application/json", "{\"name\":\"\"}");
		assertEquals(400, invalid.status());
		// The first error names the empty field.
		assertEquals("name", invalid.json().getJSONArray("errors").getJSONObject(0).getString("field"));
	}

	@Test
	void listsShowsAndDeletesSyncEvts() throws Exception {
		// Newest first, so syncEvts[2] leads, and the ascending page at offset 1 holds
		// syncEvts[1].
		JSONObject r = get("/syncEvt/list");
		assertEquals(3, r.getInt("count"));
		assertEquals(syncEvts[2], r.getJSONArray("instanceList").getJSONObject(0).getInt("unid"));
		r = get("/syncEvt/list?offset=1&max=1&order=asc");
		assertEquals(3, r.getInt("count"));
		assertEquals(syncEvts[1], r.getJSONArray("instanceList").getJSONObject(0).getInt("unid"));
		assertEquals("SENT", get("/syncEvt/show/" + syncEvts[0]).getJSONObject("instance").getString("syncEvtCode"));
		assertEquals(403, call(VIEWER, "/syncEvt/deleteList", "application/json", "").status());
		// max=2 with asc deletes the two oldest: count reports all 3 matched, deleted reports 2,
		// and syncEvts[2] remains first.
		r = post("/syncEvt/deleteList?max=2&order=asc", new JSONObject());
		assertEquals(3, r.getInt("count"));
		assertEquals(2, r.getInt("deleted"));
		assertEquals(syncEvts[2], get("/syncEvt/list").getJSONArray("instanceList").getJSONObject(0).getInt("unid"));
	}

	@Test
	void executesMultiDbChangesInOneTransaction() throws Exception {
		final String form = "application/x-www-form-urlencoded";
		// Form keys name the change kind and its index. credHolder=-1 in the cred insert refers to
		// the holder insert given unid -1, so both are created in the same request and linked.
		final JSONObject result = ok(call(ADMIN, "/executeMultiDbChange", form, "credInsert[0].name=Card+N&credInsert[0].credHolder=-1"
				+ "&credHolderInsert[0].unid=-1&credHolderInsert[0].name=Holder+N&credHolderUpdate[0].unid=" + updHolder + "&credHolderUpdate[0].email=b%40example.org"
				+ "&credDelete[0].unid=" + delCred)).getJSONObject("multiDbChangeResult");
		final int newCred = result.getJSONArray("credInsert").getJSONObject(0).getInt("unid");
		final int newHolder = result.getJSONArray("credHolderInsert").getJSONObject(0).getInt("unid");
		// A fresh session reads what the endpoint committed, including the created-by and
		// modified-by values taken from the admin login.
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			final Cred c = s.get(Cred.class, newCred);
			assertEquals(newHolder, c.getCredHolder().getUnid());
			assertEquals("admin", c.getCreatedBy());
			assertEquals("admin", c.getCredHolder().getLastModifiedBy());
			assertNotNull(c.getCreated());
			assertEquals("b@example.org", s.get(CredHolder.class, updHolder).getEmail());
			assertEquals("admin", s.get(CredHolder.class, updHolder).getLastModifiedBy());
			assertNull(s.get(Cred.class, delCred));
		}
		// One invalid insert: nothing is written, and the errors name it.
		final Reply invalid = call(ADMIN, "/executeMultiDbChange", form, "credHolderUpdate[0].unid=" + updHolder + "&credHolderUpdate[0].email=c%40example.org"
				+ "&credHolderInsert[0].name=Ok&credHolderInsert[1].name=");
		// One valid update and one valid insert sit beside an invalid second insert. The whole
		// request gets 400, and the unchanged email and the missing Ok holder show that nothing
		// was written.
		assertEquals(400, invalid.status());
		assertEquals("credHolderInsert[1].name", invalid.json().getJSONArray("errors").getJSONObject(0).getString("field"));
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			assertEquals("b@example.org", s.get(CredHolder.class, updHolder).getEmail());
			assertEquals(0L, s.createQuery("select count(*) from CredHolder where name = 'Ok'").uniqueResult());
		}
		// A non-numeric index is a bad request, and deleting an unknown unid gives 404.
		assertEquals(400, call(ADMIN, "/executeMultiDbChange", form, "credInsert[x].name=a").status());
		assertEquals(404, call(ADMIN, "/executeMultiDbChange", form, "credDelete[0].unid=999999").status());
		// Delete-all checks the right to delete each holder.
		assertEquals(403, call(VIEWER, "/executeMultiDbChange", form, "credHolderDeleteAll=true").status());
	}
}
