/*
 * Builds a fresh database holding a CORE controller with one Aperio hub child, then drives the
 * Aperio template factory to generate hubs and doors. It checks their names, models, platforms,
 * parent links and door timings. Each generated object is checked while still unsaved, and the hub
 * is saved afterwards. A null parent and a type outside Aperio are expected to throw
 * IllegalArgumentException. The database is dropped in the finally block, whether the assertions
 * pass or not.
 */
package z9.brand.mdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.db.DbMgr;
import z9.db.TestDb;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.drivers.assa.aperio.AssaAperioControllerDevModConfig;
import z9.om.AllObjectModelClasses;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.DoorModeType;
import z9.platform.DevPlatformMgr;

class DevCreationTemplateData_ASSA_APERIOTest {
	/**
	 * The test recreates this database at the start and drops it at the end.
	 */
	private static final String DB = "z9test_platform";

	@Test
	void makesAperioHubsAndDoorsUnderTheirParent() throws Exception {
		// Recreating first means rows left by a run whose drop never happened cannot clash with
		// the names asserted below.
		TestDb.recreate(DB);
		final DbMgr dbMgr = new DbMgr(TestDb.dbConfig(DB), AllObjectModelClasses.ENTITIES);
		try (Session session = dbMgr.openSession()) {
			session.beginTransaction();
			final Controller ctl = controller("Ctl", DevPlatform.CORE);
			session.save(ctl);
			// Takes the name that a hub at address 5 would get, so the generated hub must choose
			// another.
			final Controller taken = controller("Aperio Hub 5", DevPlatform.ASSA_APERIO);
			taken.setPhysicalParent(ctl);
			session.save(taken);
			session.getTransaction().commit();
			// Clearing the session makes the get below return a copy read back from the database,
			// not the controller object saved above.
			session.clear();
			final Dev parent = session.get(Dev.class, ctl.getUnid());

			// A hub: unsaved, named from its address, unique among the parent's children; it saves with its model config.
			final Controller hub = (Controller) generate(session, parent, DevCreationTemplateType.IO_CONTROLLER_ASSA_APERIO, "5", null, null);
			// The base name Aperio Hub 5 already belongs to the saved child, so the generated hub
			// gets the suffix (2).
			assertEquals("Aperio Hub 5 (2)", hub.getName());
			// A null unid shows that the template only builds the object; nothing is written until
			// the save below.
			assertNull(hub.getUnid());
			assertEquals(DevMod.IO_CONTROLLER_ASSA_APERIO, hub.getDevMod());
			assertEquals("5", hub.getAddress());
			assertSame(parent, hub.getPhysicalParent());
			assertTrue(parent.getPhysicalChildren().contains(hub));
			assertInstanceOf(AssaAperioControllerDevModConfig.class, hub.getDevModConfig());
			session.beginTransaction();
			session.save(hub);
			session.getTransaction().commit();

			// A door: the Aperio defaults and a built name, or the given name and strike time.
			Door door = (Door) generate(session, parent, DevCreationTemplateType.DOOR_ASSA_APERIO, "7", null, null);
			// With no name given, the door name is built from the parent's name Ctl, the word Door
			// and the address 7.
			assertEquals("Ctl Door 7", door.getName());
			assertEquals(DevPlatform.ASSA_APERIO, door.getDevPlatform());
			assertEquals(DevMod.DOOR_ASSA_APERIO, door.getDevMod());
			final DoorConfig c = door.getDoorConfig();
			// These are the defaults when no strike time is given; each extended time is twice its
			// base, 10000 to 20000 and 30000 to 60000.
			assertEquals(List.of(10000, 20000, 30000, 60000), List.of(c.getStrikeTime(), c.getExtendedStrikeTime(), c.getHeldTime(), c.getExtendedHeldTime()));
			assertEquals(DoorModeType.CARD_ONLY, c.getDefaultDoorMode().getDoorModeType());
			// A given door name replaces the built one, and a given strike time of 4000 sets the
			// extended strike to twice that, 8000.
			door = (Door) generate(session, parent, DevCreationTemplateType.DOOR_ASSA_APERIO, "8", List.of("Front"), 4000);
			assertEquals("Front", door.getName());
			assertEquals(List.of(4000, 8000), List.of(door.getDoorConfig().getStrikeTime(), door.getDoorConfig().getExtendedStrikeTime()));

			// Under a Mercury or HID Aero controller the Mercury Aperio template answers.
			final Dev mercuryHub = generate(session, controller("M", DevPlatform.MERCURY), DevCreationTemplateType.IO_CONTROLLER_ASSA_APERIO, "2", null, null);
			// The parent is a new unsaved controller with no children, so Aperio Hub 2 needs no
			// suffix.
			assertEquals(List.of(DevMod.IO_CONTROLLER_MERCURY_APERIO_HUB, DevPlatform.MERCURY, "Aperio Hub 2"),
					List.of(mercuryHub.getDevMod(), mercuryHub.getDevPlatform(), mercuryHub.getName()));
			// The door keeps the Aperio door model but takes its parent's HID Aero platform, and
			// its name is built from the parent name H, Door and the address.
			final Dev aeroDoor = generate(session, controller("H", DevPlatform.HID_AERO), DevCreationTemplateType.DOOR_ASSA_APERIO, "1", null, null);
			assertEquals(List.of(DevMod.DOOR_ASSA_APERIO, DevPlatform.HID_AERO, "H Door 1"), List.of(aeroDoor.getDevMod(), aeroDoor.getDevPlatform(), aeroDoor.getName()));

			// A missing parent or a template type that is not Aperio's is refused.
			assertThrows(IllegalArgumentException.class, () -> generate(session, null, DevCreationTemplateType.DOOR_ASSA_APERIO, "1", null, null));
			assertThrows(IllegalArgumentException.class, () -> generate(session, parent, DevCreationTemplateType.IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY, "1", null, null));
		} finally {
			// Closes the manager before the drop, so its own connections are released first.
			dbMgr.close();
			// Connects to the server's maintenance database to drop the test one; WITH (FORCE)
			// ends sessions still connected, so the drop does not fail on them.
			try (Connection c = DriverManager.getConnection(TestDb.SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE " + DB + " WITH (FORCE)");
			}
		}
	}

	/**
	 * Builds an unsaved controller with only a name and a platform; the Mercury and HID Aero
	 * parents built this way are never saved.
	 */
	private static Controller controller(String name, DevPlatform devPlatform) {
		final Controller result = new Controller();
		result.setName(name);
		result.setDevPlatform(devPlatform);
		return result;
	}

	private static Dev generate(Session session, Dev parent, DevCreationTemplateType type, String address, List<String> doorNames, Integer strikeTime) throws Exception {
		// Both Aperio types share one factory; it is asked for any type, Aperio or not.
		final DevCreationTemplateDataFactory factory = DevPlatformMgr.getDevPlatformInfo(DevPlatform.ASSA_APERIO)
				.createDevCreationTemplateDataFactory(DevCreationTemplateType.DOOR_ASSA_APERIO);
		// The params are made for the requested type, so non-Aperio types also reach the Aperio
		// factory through this helper.
		final DevCreationTemplateParams params = factory.createDevCreationTemplateParams(type);
		params.setAddress(address);
		params.setDoorNames(doorNames);
		params.setDoorStrikeTime(strikeTime);
		// Generates from those params under the given parent. Any result other than exactly one
		// object fails the test, and the single object is returned as a Dev.
		final List<Object> objs = factory.createTemplateData(1L, "en", params, null).generateData(session, null, parent, null).getObjs();
		assertEquals(1, objs.size());
		return (Dev) objs.get(0);
	}
}
