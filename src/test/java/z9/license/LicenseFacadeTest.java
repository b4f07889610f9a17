/*
 * Exercises LicenseFacade, whose state is static and shared across the JVM: with no licence loaded
 * every check refuses, and a remote suspension changes the failure until it is lifted. The report
 * test saves a tree of three accounts with licences at two levels and a known set of doors,
 * controllers, cameras, creds, cred holders and app clients, then checks the consumed counts, the
 * merge over parent accounts and how an account report's limits are lowered. Because the brand is
 * read once per JVM, the count under a second brand comes from main run in a child JVM against the
 * same database.
 */
package z9.license;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.brand.BrandedHooksSingleton;
import z9.db.DbMgr;
import z9.db.TestDb;
import z9.license.exceptions.RemoteSuspensionException;
import z9.om.Account;
import z9.om.AccountLicense;
import z9.om.AllObjectModelClasses;
import z9.om.AppClient;
import z9.om.api.ApiClientType;
import z9.om.api.LicenseContent;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.dev.types.Camera;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.VMS;
import z9.om.evt.EvtAccountRef;

/**
 * With no licence every check refuses; the licence report counts what the database holds; account
 * licences merge over an account's parents.
 */
class LicenseFacadeTest {

	static final String DB = "z9test_license";
	/**
	 * Passed as the node argument to every initialize and getLicenseContent call.
	 */
	static final String NODE = "6a1f0d2e-0000-0000-0000-00000000000a";

	@Test
	void everyCheckRefusesWithoutALicence() throws Exception {
		// No licence is loaded in this JVM, so initialize with null throws, each verify throws,
		// and each check returns false.
		assertThrows(LicenseException.class, () -> LicenseFacade.initialize(null, NODE));
		assertThrows(LicenseException.class, LicenseFacade::verify);
		assertThrows(LicenseException.class, () -> LicenseFacade.verifyDevPlatformForDriver(DevPlatform.CORE));
		assertFalse(LicenseFacade.check());
		assertFalse(LicenseFacade.checkDevPlatformForDriver(DevPlatform.CORE));
		// The quantity verify returns 0 rather than throwing, while check on a quantity throws
		// IllegalArgumentException.
		assertEquals(0, LicenseFacade.verify(Quantifiable.DOOR, true));
		assertThrows(IllegalArgumentException.class, () -> LicenseFacade.check(Quantifiable.DOOR));
	}

	@Test
	void remoteSuspensionFailsVerifyUntilLifted() {
		// The suspension is static and global, so the finally lifts it even if the assertion
		// fails, leaving the other tests unaffected.
		LicenseFacade.setRemoteSuspension("msg");
		try {
			assertEquals("msg", assertThrows(RemoteSuspensionException.class, LicenseFacade::verify).getMessage());
		} finally {
			LicenseFacade.setRemoteSuspension(null);
		}
		// With the suspension lifted, verify still fails for the missing licence, but with a plain
		// LicenseException.
		assertFalse(assertThrows(LicenseException.class, LicenseFacade::verify) instanceof RemoteSuspensionException);
	}

	/**
	 * Null arguments are stored as given, which is how the test saves devices with no mod, use or
	 * account.
	 */
	static <T extends Dev> T dev(T dev, DevMod devMod, DevUse devUse, Account account) {
		dev.setDevMod(devMod);
		dev.setDevUse(devUse);
		dev.setAccount(account);
		return dev;
	}

	/**
	 * Consumed counts from a full report; a null account gives the counts over the whole database.
	 */
	static Map<Quantifiable, Integer> consumed(Session s, EvtAccountRef account) {
		return LicenseFacade.getLicenseContent(s, null, NODE, BrandedHooksSingleton.INSTANCE.getLicenseHandler(), account).getLicensedQuantitiesConsumed();
	}

	@Test
	void reportsCountsAndMergesAccountLicences() throws Exception {
		TestDb.recreate(DB);
		final DbMgr dbMgr = new DbMgr(TestDb.dbConfig(DB), AllObjectModelClasses.ENTITIES);
		try (Session s = dbMgr.openSession()) {
			final Account grandparent = new Account(), parent = new Account(), account = new Account();
			parent.setParent(grandparent);
			account.setParent(parent);
			final AccountLicense gl = new AccountLicense(), pl = new AccountLicense();
			gl.setAccount(grandparent);
			gl.getLicensedQuantities().putAll(Map.of(Quantifiable.DOOR, 100, Quantifiable.CAMERA, 5));
			gl.getLicensedDevPlatforms().add(DevPlatform.MERCURY);
			pl.setAccount(parent);
			pl.getLicensedQuantities().put(Quantifiable.DOOR, 50);
			pl.getLicensedBooleanQuantifiables().add(Quantifiable.LEDGER);
			final Cred doorCred = new Cred(), appCred = new Cred();
			doorCred.getAllowedPrivTypes().setDoor(true);
			final AppClient enabled = new AppClient(), disabled = new AppClient();
			enabled.setEnabled(true);
			enabled.setApiClientType(ApiClientType.MOBILE_APP);
			disabled.setEnabled(false);
			disabled.setApiClientType(ApiClientType.MOBILE_APP);
			s.beginTransaction();
			// Four doors (two DOOR_MERCURY, one of them the account's, and one DOOR_ASSA_APERIO;
			// two of the four have DOOR_EXIT), three controllers, two cameras, one VMS, two creds
			// of which only doorCred has the door privilege, two cred holders and two mobile app
			// clients, one of them disabled.
			for (Object o : List.of(grandparent, parent, account, gl, pl, doorCred, appCred, new CredHolder(), new CredHolder(), enabled, disabled,
					dev(new Door(), DevMod.DOOR_MERCURY, null, account), dev(new Door(), DevMod.DOOR_MERCURY, DevUse.DOOR_EXIT, null),
					dev(new Door(), DevMod.DOOR_ASSA_APERIO, DevUse.DOOR_EXIT, null), new Door(),
					dev(new Controller(), DevMod.IO_CONTROLLER_ASSA_APERIO, null, null), dev(new Controller(), DevMod.IO_CONTROLLER_MERCURY_APERIO_HUB, null, null),
					dev(new Controller(), null, DevUse.IO_CONTROLLER_SECONDARY, null), new Camera(), new Camera(), new VMS())) {
				s.save(o);
			}
			s.getTransaction().commit();

			// Tridium counts exit doors; nothing is licensed, so nothing is available.
			final LicenseContent report = LicenseFacade.getLicenseContent(s, null, NODE, BrandedHooksSingleton.INSTANCE.getLicenseHandler(), new EvtAccountRef(account));
			// Under this brand the exit doors count: all four doors, three controllers with one
			// per specific mod or use, one cred, and one app client because the disabled one is
			// left out.
			assertEquals(Map.ofEntries(Map.entry(Quantifiable.DOOR, 4), Map.entry(Quantifiable.DOOR_MERCURY, 2), Map.entry(Quantifiable.DOOR_ASSA_APERIO, 1),
					Map.entry(Quantifiable.IO_CONTROLLER, 3), Map.entry(Quantifiable.IO_CONTROLLER_ASSA_APERIO, 1), Map.entry(Quantifiable.IO_CONTROLLER_MERCURY_APERIO_HUB, 1),
					Map.entry(Quantifiable.IO_CONTROLLER_SECONDARY, 1), Map.entry(Quantifiable.CAMERA, 2), Map.entry(Quantifiable.VMS, 1), Map.entry(Quantifiable.CRED, 1),
					Map.entry(Quantifiable.CRED_HOLDER, 2), Map.entry(Quantifiable.MOBILE_APP_CLIENT, 1)), consumed(s, null));
			// Scoped to the account, only the one door assigned to it counts.
			assertEquals(1, report.getLicensedQuantitiesConsumed().get(Quantifiable.DOOR));
			// No licence has been loaded, so the report has no licensed or available quantities
			// and no platforms, even though AccountLicense rows exist.
			assertTrue(report.getLicensedQuantities().isEmpty() && report.getLicensedQuantitiesAvailable().isEmpty() && report.getLicensedDevPlatforms().isEmpty());
			// The fingerprint is 64 lowercase hex characters and is the same with no session and
			// no account.
			assertTrue(report.getSystemFingerprint().matches("[0-9a-f]{64}"));
			assertEquals(report.getSystemFingerprint(), LicenseFacade.getLicenseContent(null, null, NODE, BrandedHooksSingleton.INSTANCE.getLicenseHandler()).getSystemFingerprint());

			// The default handler leaves exit doors out (its brand is read once per JVM, so in one of its own).
			final Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Dz9.brand=plain",
					"-cp", System.getProperty("java.class.path"), LicenseFacadeTest.class.getName()).redirectErrorStream(true).start();
			final String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), out);
			// Without the two exit doors: DOOR 4 − 2 = 2, DOOR_MERCURY 2 − 1 = 1, DOOR_ASSA_APERIO
			// 1 − 1 = 0.
			assertTrue(out.contains("DOOR=2 DOOR_MERCURY=1 DOOR_ASSA_APERIO=0"), out);

			// Nearest quantity wins, grants are OR-ed; a report's max is only ever lowered.
			final AccountLicense merged = LicenseFacade.mergeLicenseContentForAccount(account);
			// The account has no licence of its own: DOOR 50 from the parent wins over 100 from
			// the grandparent, and CAMERA 5 comes from the grandparent alone.
			assertEquals(Map.of(Quantifiable.DOOR, 50, Quantifiable.CAMERA, 5), merged.getLicensedQuantities());
			assertEquals(Set.of(Quantifiable.LEDGER), merged.getLicensedBooleanQuantifiables());
			assertEquals(Set.of(DevPlatform.MERCURY), merged.getLicensedDevPlatforms());
			report.getLicensedQuantities().putAll(Map.of(Quantifiable.DOOR, 40, Quantifiable.CAMERA, 10));
			report.getLicensedQuantitiesAvailable().putAll(Map.of(Quantifiable.DOOR, 39, Quantifiable.CAMERA, 10));
			LicenseFacade.updateLicenseContentForAccount(s, new EvtAccountRef(account), report);
			// DOOR 40 is below the merged 50 and stays, while CAMERA 10 is lowered to 5; available
			// follows the same way, 39 and 5.
			assertEquals(Map.of(Quantifiable.DOOR, 40, Quantifiable.CAMERA, 5), report.getLicensedQuantities());
			assertEquals(Map.of(Quantifiable.DOOR, 39, Quantifiable.CAMERA, 5), report.getLicensedQuantitiesAvailable());
			// The boolean grants and platforms are filled in from the merge.
			assertEquals(Set.of(Quantifiable.LEDGER), report.getLicensedBooleanQuantifiables());
			assertEquals(Set.of(DevPlatform.MERCURY), report.getLicensedDevPlatforms());
			// HID_AERO was granted at no level of the account's tree.
			assertThrows(LicenseException.class, () -> LicenseFacade.verifyDevPlatform(DevPlatform.HID_AERO, account));
		} finally {
			dbMgr.close();
		}
	}

	/**
	 * Prints the consumed door counts of the test database under this JVM's brand.
	 */
	public static void main(String[] args) throws Exception {
		// Opens the test database without recreating it, so it counts the rows the parent test
		// saved.
		final DbMgr dbMgr = new DbMgr(TestDb.dbConfig(DB), AllObjectModelClasses.ENTITIES);
		try (Session s = dbMgr.openSession()) {
			final Map<Quantifiable, Integer> c = consumed(s, null);
			// The parent test matches this exact line; a count missing from the map prints as
			// "null".
			System.out.println("DOOR=" + c.get(Quantifiable.DOOR) + " DOOR_MERCURY=" + c.get(Quantifiable.DOOR_MERCURY) + " DOOR_ASSA_APERIO=" + c.get(Quantifiable.DOOR_ASSA_APERIO));
		} finally {
			dbMgr.close();
		}
	}
}
