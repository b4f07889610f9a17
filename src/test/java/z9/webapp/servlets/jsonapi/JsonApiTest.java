package z9.webapp.servlets.jsonapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import messaging.MessageGatewayStandIn;
import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.TestDb;
import z9.drivers.DriverBase;
import z9.om.cred.Cred;
import z9.om.cred.CredLifecycle;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;

/**
 * The JSON API of a running daemon, over HTTP, as the install data's admin.
 */
class JsonApiTest {

	/** A driver that keeps what the coordinator hands it. */
	public static class Recorder extends DriverBase {
		/**
		 * Static because the daemon builds its own Recorder instance while the tests read these
		 * lists directly. The lists are never cleared, so assertions look entries up by class and
		 * unid rather than by position.
		 */
		static final List<Evt> evts = new CopyOnWriteArrayList<>();
		static final List<DbChange> dbChanges = new CopyOnWriteArrayList<>();

		/**
		 * The daemon config names this class by its name, so it is public and takes no arguments.
		 */
		public Recorder() {
			super(LogManager.getLogger(Recorder.class));
		}

		@Override
		public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
			this.daemonGlobals = daemonGlobals;
		}

		@Override
		public void stop() {
		}

		@Override
		public void join(int millis) {
		}

		@Override
		public void onEvts(List<Evt> e) {
			evts.addAll(e);
		}

		@Override
		public void onDbChanges(List<DbChange> c) {
			dbChanges.addAll(c);
		}
	}

	/**
	 * A user:password pair that call encodes into a Basic Authorization header; viewer:pw is the
	 * other pair used.
	 */
	static final String ADMIN = "admin:admin";
	static Z9Daemon daemon;
	static MessageGatewayStandIn gateways;
	static File files;
	static String base;
	/**
	 * Unids of the seeded rows, set once in start and read by the tests.
	 */
	static int tempCred, plainCred, holder, reader, door, area;
	static String areaUuid;

	@BeforeAll
	static void start() throws Exception {
		// The rebuilt database must already hold the admin cred, a CredTemplate that allows doors
		// and a ControlledArea, because start queries for the last two and the tests log in as
		// admin.
		TestDb.recreate("z9test_jsonapi");
		gateways = new MessageGatewayStandIn(0, 0);
		files = Files.createTempDirectory("swupdates").toFile();
		final int port;
		// Port 0 makes the OS pick a free port. The socket is closed before the daemon starts, so
		// the daemon can bind that same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final File f = File.createTempFile("z9daemon", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<ns2:z9DaemonConfig xmlns:ns2=\"z9security.com\"><drivers><driver>" + Recorder.class.getName() + "</driver></drivers>"
				+ "<dbConfig hibernateConfigPath=\"" + TestDb.dbConfig("z9test_jsonapi").getHibernateConfigPath() + "\"/>"
				+ "<nodeConfig nodeUuid=\"6a1f0d2e-0000-0000-0000-000000000009\" nodeId=\"9\" nodeName=\"n9\"/><webServerConfig port=\"" + port + "\"/>"
				+ "<softwareUpdateConfig softwareUpdatePath=\"" + files + "\"/><messagingConfig smtpHost=\"127.0.0.1\" smtpPort=\"" + gateways.getSmtpPort()
				+ "\" smsGatewayUrl=\"http://127.0.0.1:" + gateways.getSmsPort() + "/sms\"/></ns2:z9DaemonConfig>");
		daemon = Z9Daemon.start(new String[] {"-config", f.getPath()});
		base = "http://127.0.0.1:" + port + "/json";
		// All seed rows are written in one transaction and are committed together at the end.
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			s.beginTransaction();
			// A default AppPriv bound to viewer. The tests show it allows listing but returns 403
			// on assign and on state updates.
			final AppPriv viewing = save(s, new AppPriv());
			final Cred viewer = new Cred();
			viewer.setUsername("viewer");
			viewer.setPassword(Cred.hashPassword("pw"));
			final CredPrivBinding binding = new CredPrivBinding();
			binding.setCred(viewer);
			binding.setPriv(viewing);
			viewer.getPrivBindings().add(binding);
			save(s, viewer);
			final CredHolder h = new CredHolder();
			h.setName("Holder One");
			h.setEmail("holder@example.org");
			h.setMobilePhone("+15550001");
			holder = save(s, h).getUnid();
			// setMaxResults(1) with uniqueResult takes the first matching template, even when
			// several allow doors.
			final CredTemplate cardTemplate = (CredTemplate) s.createQuery("from CredTemplate where allowedPrivTypes.door = true").setMaxResults(1).uniqueResult();
			// i=0 gives Temp 1, ID-0, credNum 1000, TEMPORARY lifecycle and no holder. i=1 gives
			// Plain 1, ID-1, credNum 1001, no lifecycle and holder h. Temp can therefore be
			// assigned but not shared, and Plain can be shared but not assigned.
			for (int i = 0; i < 2; i++) {
				final Cred c = new Cred();
				c.setName(i == 0 ? "Temp 1" : "Plain 1");
				c.setIdNum("ID-" + i);
				c.getCardPin().setCredNum(BigInteger.valueOf(1000 + i));
				c.setLifecycle(i == 0 ? CredLifecycle.TEMPORARY : null);
				c.setCredTemplate(cardTemplate);
				c.setCredHolder(i == 0 ? null : h);
				if (i == 0) {
					tempCred = save(s, c).getUnid();
				} else {
					plainCred = save(s, c).getUnid();
				}
			}
			final CredReader r = new CredReader();
			r.setName("Reader 1");
			// credHolderTypesAndCredReadersCrud filters on this same values()[0], and expects
			// values()[1] to match no reader.
			r.setDevMod(DevMod.values()[0]);
			reader = save(s, r).getUnid();
			// The reader is seeded ONLINE. The door gets a record with default state, so the
			// specific-device and invert filters have two records to choose between.
			final DevStateRecord record = new DevStateRecord();
			record.setDev(r);
			record.getDevState().setCommState(CommState.ONLINE);
			save(s, record);
			final Door d = new Door();
			d.setName("Door 1");
			door = save(s, d).getUnid();
			final DevStateRecord doorRecord = new DevStateRecord();
			doorRecord.setDev(d);
			save(s, doorRecord);
			final ControlledArea a = (ControlledArea) s.createQuery("from ControlledArea").setMaxResults(1).uniqueResult();
			area = a.getUnid();
			areaUuid = a.getUuid();
			// Places Temp 1 inside the area, which is the single record the credStateRecord area
			// filters are expected to find.
			final CredStateRecord credStateRecord = new CredStateRecord();
			credStateRecord.setCred(s.get(Cred.class, tempCred));
			credStateRecord.getCredState().setControlledArea(a);
			credStateRecord.getCredState().setInControlledArea(true);
			save(s, credStateRecord);
			s.getTransaction().commit();
		}
		// The records above were written past the API, so the cache is filled again, as at start.
		daemon.daemonGlobals.devStateRecordCache = new z9.db.DevStateRecordCache(daemon.daemonGlobals.dbMgr);
	}

	/**
	 * Fills the automatic properties before the Hibernate save and returns the same object, so
	 * callers can read getUnid right after saving.
	 */
	static <T> T save(Session s, T o) {
		z9.db.DbFacade.setAutoProperties(o);
		s.save(o);
		return o;
	}

	@AfterAll
	static void stop() throws Exception {
		// The daemon stops first, so nothing still writes into the update directory or talks to
		// the gateways.
		daemon.stop();
		gateways.close();
		try (var paths = Files.walk(files.toPath())) {
			// Reverse path order visits the entries inside a directory before the directory
			// itself, so each directory is empty when its delete runs.
			paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Keeps the raw body, so callers can still read XML, CSV or error text that json() cannot
	 * parse.
	 */
	record Reply(int status, String body, java.net.http.HttpHeaders headers) {
		JSONObject json() {
			return new JSONObject(body);
		}
	}

	/**
	 * A null user sends no Authorization header, which the 401 test depends on. A non-null body
	 * turns the request into a POST with the given Content-Type, and otherwise it is a GET. An
	 * empty byte array still counts as a POST.
	 */
	static Reply call(String user, String path, String contentType, byte[] body) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
		if (user != null) {
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
		}
		final HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		return new Reply(r.statusCode(), r.body(), r.headers());
	}

	/**
	 * Fails with the path and the response body in the message when the status is not 200.
	 */
	static JSONObject get(String path) throws Exception {
		final Reply r = call(ADMIN, path, null, null);
		assertEquals(200, r.status(), path + ": " + r.body());
		return r.json();
	}

	/**
	 * Sends the object as UTF-8 JSON and, like get, requires a 200.
	 */
	static JSONObject post(String path, JSONObject body) throws Exception {
		final Reply r = call(ADMIN, path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, r.status(), path + ": " + r.body());
		return r.json();
	}

	@Test
	void listsSearchesAndExportsCreds() throws Exception {
		// Paging with offset=1 and max=1 returns at most one row, while count reports every match.
		// Here that is 2, the two seeded door creds.
		JSONObject r = get("/cred/list?offset=1&max=1&order=desc&privType=DOOR");
		assertEquals(1, r.getInt("offset"));
		assertEquals(1, r.getInt("max"));
		assertEquals(2, r.getInt("count"));
		assertEquals("Temp 1", r.getJSONArray("instanceList").getJSONObject(0).getString("name"));
		// With only APP privileges allowed, the single match is the admin login.
		r = get("/cred/list?privTypeRestriction.privTypes=APP");
		assertEquals(1, r.getInt("count"));
		assertEquals("admin", r.getJSONArray("instanceList").getJSONObject(0).getString("username"));
		assertEquals(2, get("/cred/list?privType=DOOR").getInt("count"));

		// format=xml and format=csv serve the same list as an export rather than JSON.
		final Reply xml = call(ADMIN, "/cred/list?format=xml&privType=DOOR", null, null);
		assertTrue(xml.body().contains("<CredList") && xml.body().contains("Plain 1"), xml.body());
		final Reply csv = call(ADMIN, "/cred/list?format=csv&privType=DOOR", null, null);
		assertEquals("attachment; filename=\"Export.csv\"", csv.headers().firstValue("Content-Disposition").orElse(null));
		// One header line plus one line per door cred gives 3. Header names are quoted dotted
		// paths, and the password column is left out.
		final String[] lines = csv.body().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].contains("\"cardPin.credNum\"") && lines[0].contains("\"credHolder.unid\"") && !lines[0].contains("password"), lines[0]);
		assertTrue(csv.body().contains("\"1001\"") && csv.body().contains("\"" + holder + "\""), csv.body());

		assertEquals("Plain 1", get("/cred/search?q=plain").getJSONArray("instanceList").getJSONObject(0).getString("name"));
		assertEquals("Temp 1", get("/cred/search?idNum=ID-0").getJSONArray("instanceList").getJSONObject(0).getString("name"));
		// A credNum search echoes the number back as a string. A value that is not a number, such
		// as 12a, is a 400.
		r = get("/cred/search?credNum=1001");
		assertEquals(1, r.getInt("count"));
		assertEquals("1001", r.getString("credNum"));
		assertEquals(400, call(ADMIN, "/cred/search?credNum=12a", null, null).status());
	}

	@Test
	void credCrudImportAndChangesReachTheDrivers() throws Exception {
		// create returns an unsaved template, so its unid is null.
		assertTrue(get("/cred/create").getJSONObject("instance").isNull("unid"));
		// credHolder is sent as a bare unid, and the reply expands it into an object with that
		// unid.
		final JSONObject saved = post("/cred/save", new JSONObject().put("name", "New 1").put("cardPin", new JSONObject().put("credNum", 77))
				.put("credHolder", holder)).getJSONObject("instance");
		final int unid = saved.getInt("unid");
		assertEquals(holder, saved.getJSONObject("credHolder").getInt("unid"));
		// Saving through the API must reach every driver as a DbChange for the new cred.
		assertTrue(Recorder.dbChanges.stream().anyMatch(c -> (c.clazz == Cred.class) && (c.unid == unid)), Recorder.dbChanges.toString());
		// show takes a uuid here and edit takes a unid below, so both ids are accepted.
		assertEquals("New 1", get("/cred/show/" + saved.getString("uuid")).getJSONObject("instance").getString("name"));
		assertEquals(77, get("/cred/edit/" + unid).getJSONObject("instance").getJSONObject("cardPin").getInt("credNum"));

		// update sends the current version. The reply carries version+1, and cardPin, which was
		// not sent, keeps 77.
		final JSONObject updated = post("/cred/update/" + unid, new JSONObject().put("name", "New 2").put("version", saved.getInt("version"))).getJSONObject("instance");
		assertEquals("New 2", updated.getString("name"));
		assertEquals(saved.getInt("version") + 1, updated.getInt("version"));
		assertEquals(77, updated.getJSONObject("cardPin").getInt("credNum"));
		// An unknown uuid is a 404 unless upsert=true, in which case the cred is created under
		// that uuid.
		assertEquals(404, call(ADMIN, "/cred/update/6a1f0d2e-0000-0000-0000-0000000000aa", "application/json", "{\"name\":\"Up\"}".getBytes()).status());
		final JSONObject upserted = post("/cred/update/6a1f0d2e-0000-0000-0000-0000000000aa?upsert=true", new JSONObject().put("name", "Up")).getJSONObject("instance");
		assertEquals("6a1f0d2e-0000-0000-0000-0000000000aa", upserted.getString("uuid"));

		// Row one carries the saved uuid, so it renames that cred, and its empty cells are not
		// applied. Row two has no uuid, so it creates a cred with credNum 555 and the holder. That
		// gives count 2.
		final Reply imported = call(ADMIN, "/cred/import", "text/csv", ("\"uuid\",\"name\",\"cardPin.credNum\",\"credHolder.unid\"\n"
				+ "\"" + saved.getString("uuid") + "\",\"New 3\",\"\",\"\"\n\"\",\"Imported\",\"555\",\"" + holder + "\"\n").getBytes());
		assertEquals(2, imported.json().getInt("count"), imported.body());
		assertEquals("New 3", get("/cred/show/" + unid).getJSONObject("instance").getString("name"));
		assertEquals(1, get("/cred/search?credNum=555").getInt("count"));

		// A successful delete returns an empty JSON object, and the cred then shows as 404.
		assertEquals("{}", call(ADMIN, "/cred/delete/" + unid, "application/json", new byte[0]).body());
		assertEquals(404, call(ADMIN, "/cred/show/" + unid, null, null).status());
	}

	@Test
	void assignsUnassignsAndSharesCreds() throws Exception {
		// Assigning the TEMPORARY cred sets its holder and enables it. Unassigning clears the
		// holder and reports NO_CRED_HOLDER as the disabled reason.
		JSONObject r = post("/cred/assign/" + tempCred + "?credHolderUnid=" + holder, new JSONObject());
		assertEquals(holder, r.getJSONObject("instance").getJSONObject("credHolder").getInt("unid"));
		assertTrue(r.getJSONObject("instance").getBoolean("enabled"));
		r = post("/cred/unassign/" + tempCred, new JSONObject());
		assertTrue(r.getJSONObject("instance").isNull("credHolder"));
		assertEquals("NO_CRED_HOLDER", r.getJSONObject("instance").getString("disabledReason"));
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			// Both actions are stored as events in this order, and both are delivered to the
			// drivers.
			assertEquals(List.of(EvtCode.CRED_ASSIGNED, EvtCode.CRED_UNASSIGNED), s.createQuery("select evtCode from Evt where evtCredRef.unid = :u order by unid")
					.setParameter("u", tempCred).list());
		}
		assertEquals(2, Recorder.evts.stream().filter(e -> e.getEvtCredRef().getUnid() == tempCred).count());
		// Plain 1 has no lifecycle, so assignment is refused with an error that names the
		// lifecycle.
		final Reply refused = call(ADMIN, "/cred/assign/" + plainCred + "?credHolderUnid=" + holder, "application/json", new byte[0]);
		assertEquals(400, refused.status());
		assertTrue(refused.body().contains("lifecycle"), refused.body());

		// Sharing sends to the holder's email and mobile number. The replies list the recipients,
		// and the gateways receive the cred name and its number 1001.
		r = get("/cred/share/" + plainCred);
		assertEquals("holder@example.org", r.getJSONArray("mailSentTo").getString(0));
		assertEquals("+15550001", r.getJSONArray("smsSentTo").getString(0));
		assertTrue(gateways.mails.get(0).contains("<holder@example.org>") && gateways.mails.get(0).contains("Plain 1"), gateways.mails.toString());
		assertTrue(gateways.sms.get(0).startsWith("+15550001: ") && gateways.sms.get(0).contains("number 1001"), gateways.sms.toString());
		// Temp 1 has no holder after the unassign above, so there is no one to share it with and
		// the request gets a 400.
		assertEquals(400, call(ADMIN, "/cred/share/" + tempCred, null, null).status());
	}

	@Test
	void credHolderTypesAndCredReadersCrud() throws Exception {
		// The same create, save, show, edit, update, search, list and delete round runs on both
		// types. In the search, + is a space, and the lowercase b still finds the name ending in
		// B.
		for (String type : List.of("credHolderType", "credReader")) {
			assertTrue(get("/" + type + "/create").getJSONObject("instance").isNull("unid"));
			final JSONObject saved = post("/" + type + "/save", new JSONObject().put("name", type + " A")).getJSONObject("instance");
			final int unid = saved.getInt("unid");
			assertEquals(type + " A", get("/" + type + "/show/" + unid).getJSONObject("instance").getString("name"));
			assertEquals(type + " A", get("/" + type + "/edit/" + saved.getString("uuid")).getJSONObject("instance").getString("name"));
			post("/" + type + "/update/" + unid, new JSONObject().put("name", type + " B"));
			assertEquals(1, get("/" + type + "/search?q=" + type + "+b").getInt("count"));
			assertTrue(get("/" + type + "/list").getInt("count") >= 1);
			post("/" + type + "/delete/" + unid, new JSONObject());
			assertEquals(404, call(ADMIN, "/" + type + "/show/" + unid, null, null).status());
		}
		// CredReader's list takes device restrictions.
		assertEquals(1, get("/credReader/list?devModRestriction.devMods=" + DevMod.values()[0]).getInt("count"));
		// The only reader with a device mod is the seeded one using values()[0], so values()[1]
		// matches nothing.
		assertEquals(0, get("/credReader/list?devModRestriction.devMods=" + DevMod.values()[1]).getInt("count"));
	}

	@Test
	void storesDeviceFileData() throws Exception {
		final JSONObject saved = post("/deviceFile/save", new JSONObject().put("name", "fw").put("filename", "fw.bin")).getJSONObject("instance");
		final int unid = saved.getInt("unid");
		assertEquals("fw.bin", get("/deviceFile/show/" + unid).getJSONObject("instance").getString("filename"));
		assertEquals(1, get("/deviceFile/list").getInt("count"));
		post("/deviceFile/update/" + unid, new JSONObject().put("name", "firmware"));
		assertEquals(1, get("/deviceFile/search?q=firm").getInt("count"));

		final byte[] data = "firmware bytes".getBytes(StandardCharsets.UTF_8);
		// A hand-built multipart body with boundary XX and a single part named file.
		final String multipart = "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fw.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ new String(data, StandardCharsets.UTF_8) + "\r\n--XX--\r\n";
		final JSONObject stored = call(ADMIN, "/deviceFile/storeFileData/" + unid, "multipart/form-data; boundary=XX", multipart.getBytes(StandardCharsets.UTF_8)).json();
		// The reply reports the byte count and the lowercase hex SHA-256 of the upload. The bytes
		// themselves are written to deviceFiles/<unid>/<filename> under the update directory.
		assertEquals(data.length, stored.getInt("fileSize"));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), stored.getString("contentHash"));
		assertArrayEquals(data, Files.readAllBytes(new File(files, "deviceFiles/" + unid + "/fw.bin").toPath()));

		// An upload with no file part fails, and its DeviceFile is gone.
		final int other = post("/deviceFile/save", new JSONObject().put("name", "x").put("filename", "x.bin")).getJSONObject("instance").getInt("unid");
		// A body that holds only the closing boundary has no file part. The upload fails, and the
		// DeviceFile saved just before it no longer exists.
		assertEquals(400, call(ADMIN, "/deviceFile/storeFileData/" + other, "multipart/form-data; boundary=XX", "--XX--\r\n".getBytes()).status());
		assertEquals(404, call(ADMIN, "/deviceFile/show/" + other, null, null).status());
		post("/deviceFile/delete/" + unid, new JSONObject());
		// With other removed by the failed upload and unid deleted here, no device files remain.
		assertEquals(0, get("/deviceFile/list").getInt("count"));
	}

	@Test
	void showsListsAndUpdatesStateRecords() throws Exception {
		// The area can be selected by unid or by uuid. area+100000 serves as a unid with no
		// records, so it yields an empty page.
		assertEquals(1, get("/credStateRecord/list?inControlledAreaUnid=" + area).getInt("count"));
		assertEquals(0, get("/credStateRecord/list?max=5&inControlledAreaUnid=" + (area + 100000)).getJSONArray("instanceList").length());
		assertEquals(tempCred, get("/credStateRecord/list?inControlledAreaUuid=" + areaUuid).getJSONArray("instanceList").getJSONObject(0).getJSONObject("cred").getInt("unid"));
		assertEquals(0, get("/credHolderStateRecord/list?inControlledAreaUuid=" + areaUuid).getInt("count"));
		assertEquals(area, get("/credStateRecord/show/" + tempCred).getJSONObject("instance").getJSONObject("credState").getJSONObject("controlledArea").getInt("unid"));
		assertEquals(0, get("/credHolderStateRecord/list").getInt("count"));
		// A holder without a state record still gets an instance, with a null unid and the holder
		// filled in.
		final JSONObject placeholder = get("/credHolderStateRecord/show/" + holder).getJSONObject("instance");
		assertTrue(placeholder.isNull("unid"));
		assertEquals(holder, placeholder.getJSONObject("credHolder").getInt("unid"));
		// A paged list counts only the records its filters keep.
		try (Session s = daemon.daemonGlobals.dbMgr.openSession()) {
			s.beginTransaction();
			// A record with no area set, so the area filter must leave it out of both the page and
			// the count.
			save(s, new CredHolderStateRecord());
			s.getTransaction().commit();
		}
		assertEquals(0, get("/credHolderStateRecord/list?max=5&inControlledAreaUuid=" + areaUuid).getInt("count"));
		assertEquals(0, get("/credStateRecord/list?max=5&inControlledAreaUnid=" + (area + 100000)).getInt("count"));

		// Cache path (no paging) and database path (paging) give the same records.
		for (String paging : List.of("", "&max=10")) {
			final JSONArray readers = get("/devStateRecord/list?devTypeRestriction.devTypes=CRED_READER" + paging).getJSONArray("instanceList");
			assertEquals(1, readers.length(), paging);
			assertEquals("ONLINE", readers.getJSONObject(0).getJSONObject("devState").getString("commState"));
			// Listing both seeded devices by id returns 2. With invert=true, naming only the
			// reader leaves the door.
			assertEquals(2, get("/devStateRecord/list?specificDevRestriction.devs=" + reader + "&specificDevRestriction.devs=" + door + paging).getInt("count"));
			assertEquals(1, get("/devStateRecord/list?devType=DOOR" + paging).getInt("count"));
			assertEquals(1, get("/devStateRecord/list?specificDevRestriction.devs=" + reader + paging).getInt("count"), paging);
			assertEquals(door, get("/devStateRecord/list?specificDevRestriction.devs=" + reader + "&specificDevRestriction.invert=true" + paging)
					.getJSONArray("instanceList").getJSONObject(0).getJSONObject("dev").getInt("unid"));
		}
		assertEquals("ONLINE", get("/devStateRecord/show/" + reader).getJSONObject("instance").getJSONObject("devState").getString("commState"));
		// A GET with commState changes the state. The next unpaged list, which uses the cache per
		// the comment above, already shows OFFLINE.
		final JSONObject updated = get("/devStateRecord/update/" + reader + "?commState=OFFLINE").getJSONObject("instance");
		assertEquals("OFFLINE", updated.getJSONObject("devState").getString("commState"));
		assertEquals("OFFLINE", get("/devStateRecord/list?devTypeRestriction.devTypes=CRED_READER").getJSONArray("instanceList").getJSONObject(0)
				.getJSONObject("devState").getString("commState"));
		// viewer may read state records but not change them.
		assertEquals(403, call("viewer:pw", "/devStateRecord/update/" + reader + "?commState=ONLINE", null, null).status());
	}

	@Test
	void refusesAndRollsBack() throws Exception {
		// A missing header gets a 401 with a Basic challenge, and a wrong password also gets a
		// 401.
		Reply r = call(null, "/cred/list", null, null);
		assertEquals(401, r.status());
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		assertEquals(401, call("admin:wrong", "/cred/list", null, null).status());
		assertEquals(200, call("viewer:pw", "/cred/list", null, null).status());
		// viewer can list creds but is refused assignment.
		assertEquals(403, call("viewer:pw", "/cred/assign/" + tempCred + "?credHolderUnid=" + holder, null, null).status());
		assertEquals(404, call(ADMIN, "/cred/show/999999", null, null).status());
		// A negative offset, a device filter on the cred list, and an assign call without
		// credHolderUnid are all 400s.
		assertEquals(400, call(ADMIN, "/cred/list?offset=-1", null, null).status());
		assertEquals(400, call(ADMIN, "/cred/list?devTypeRestriction.devTypes=DOOR", null, null).status());
		assertEquals(400, call(ADMIN, "/cred/assign/" + tempCred, null, null).status());

		// A stale version is a validation error; the name given with it is not kept.
		final JSONObject cred = get("/cred/show/" + plainCred).getJSONObject("instance");
		// Sending version-1 as stale gives a 400, and the field error names version.
		r = call(ADMIN, "/cred/update/" + plainCred, "application/json", new JSONObject().put("name", "Stale").put("version", cred.getInt("version") - 1).toString().getBytes());
		assertEquals(400, r.status());
		assertEquals("version", r.json().getJSONArray("errors").getJSONObject(0).getString("field"));
		// An import whose second row is bad rolls back the first row's change, already written.
		r = call(ADMIN, "/cred/import", "text/csv", ("uuid,name,cardPin.credNum\n" + cred.getString("uuid") + ",Renamed,\n6a1f0d2e-0000-0000-0000-0000000000bb,Bad,abc\n").getBytes());
		assertEquals(400, r.status(), r.body());
		final JSONObject after = get("/cred/show/" + plainCred).getJSONObject("instance");
		assertEquals("Plain 1", after.getString("name"));
		assertEquals(cred.getInt("version"), after.getInt("version"));
	}
}
