/*
 * Checks both SoftwareUpdateFileValidatorFactory implementations over device models. For each
 * model it checks which factory serves it, which validator and filename parser that factory
 * returns, and how the validators judge a file by its name and its leading bytes. A factory
 * returns null from both methods for models it does not serve. Models whose files are checked on
 * the device get AlwaysValidSoftwareUpdateFileValidator.
 */
package z9.platform.z9security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static z9.om.dev.DevMod.*;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import z9.om.dev.DevMod;
import z9.platform.AlwaysValidSoftwareUpdateFileValidator;
import z9.platform.SoftwareUpdateFileValidator;
import z9.platform.SoftwareUpdateFileValidatorFactory;

class SoftwareUpdateFileValidatorFactoryTest {

	/**
	 * Leading bytes that the archive validators accept as content. The bytes of "PK" and an empty
	 * array are refused.
	 */
	private static final byte[] GZIP = {0x1f, (byte) 0x8b, 8, 0};

	@Test
	void eachServedModelGetsAValidatorAndParserThatTellGoodFilesFromBad() {
		final SoftwareUpdateFileValidatorFactory z9 = new Z9SoftwareUpdateFileValidatorFactory();
		final SoftwareUpdateFileValidatorFactory mercury = new MercurySoftwareUpdateFileValidatorFactory();

		// Mercury controllers and MR boards: any file is valid; each family's parser reads only its own names.
		for (DevMod m : EnumSet.range(IO_CONTROLLER_MERCURY_EP1501, IO_CONTROLLER_MERCURY_MR62E)) {
			assertInstanceOf(AlwaysValidSoftwareUpdateFileValidator.class, mercury.createSoftwareUpdateFileValidator(m, null));
			// Names containing _MR mark the board models. Their parser reads mr52_3_12_0.crc as
			// 3.12.0 and returns null for the LP1502 name; the controller models do the reverse.
			final boolean sio = m.name().contains("_MR");
			assertEquals(sio ? "3.12.0" : null, mercury.createSoftwareUpdateFilenameParser(m).parseVersion("mr52_3_12_0.crc"), m.name());
			assertEquals(sio ? null : "1.29.3", mercury.createSoftwareUpdateFilenameParser(m).parseVersion("LP1502_1_29_3.crc"), m.name());
		}

		// Z9 controllers: the platform, the release architecture and the content are checked.
		SoftwareUpdateFileValidator v = z9.createSoftwareUpdateFileValidator(IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, "armhf");
		assertTrue(v.isValid("mdi-2.4.1-armhf.tar.gz", GZIP));
		assertFalse(v.isValid("mdi-2.4.1-x86.tar.gz", GZIP));
		assertFalse(v.isValid("apollo-2.4.1-armhf.tar.gz", GZIP));
		assertFalse(v.isValid("mdi-2.4.1-armhf.tar.gz", "PK".getBytes()));
		// With a null architecture, a name with no architecture part is valid.
		assertTrue(z9.createSoftwareUpdateFileValidator(IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, null).isValid("mdi-2.4.1.tar.gz", GZIP));
		v = z9.createSoftwareUpdateFileValidator(IO_CONTROLLER_Z9_SPCORE_ZK_C5, "mips");
		assertTrue(v.isValid("zkc5_1.3.0_mips.bin", GZIP));
		assertFalse(v.isValid("zkc5_1.3.0_arm.bin", GZIP));
		assertFalse(v.isValid("zkc5_1.3.0_mips.bin", new byte[0]));
		assertEquals("1.3.0", z9.createSoftwareUpdateFilenameParser(IO_CONTROLLER_Z9_SPCORE_ZK_C5).parseVersion("zkc5_1.3.0_mips.bin"));
		assertNull(z9.createSoftwareUpdateFilenameParser(IO_CONTROLLER_Z9_SPCORE_ZK_C5).parseVersion("mdi-2.4.1-armhf.tar.gz"));
		for (DevMod m : List.of(IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, IO_CONTROLLER_Z9_SPCORE_APOLLO, DOOR_Z9_LOCK, DOOR_Z9_LOCK_HAGER)) {
			assertEquals("2.4.1", z9.createSoftwareUpdateFilenameParser(m).parseVersion("mdi-2.4.1-armhf.tar.gz"));
			assertNull(z9.createSoftwareUpdateFilenameParser(m).parseVersion("zkc5_1.3.0_mips.bin"));
		}
		assertEquals("2.1.7", z9.createSoftwareUpdateFilenameParser(DOOR_DORMAKABA_BLUE).parseVersion("blue_2.1.7.bin"));
		assertNull(z9.createSoftwareUpdateFilenameParser(DOOR_DORMAKABA_BLUE).parseVersion("blue-2.1.7.tar.gz"));

		// Models checked by the device itself; some of them have no parser.
		for (DevMod m : List.of(IO_CONTROLLER_Z9_SPCORE_APOLLO, IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2, IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4, CRED_READER_OSDP,
				CRED_READER_OSDP_FARPOINTE, CRED_READER_OSDP_WAVELYNX, CRED_READER_OSDP_HID, DOOR_DORMAKABA_BLUE, DOOR_Z9_LOCK, DOOR_Z9_LOCK_HAGER)) {
			assertInstanceOf(AlwaysValidSoftwareUpdateFileValidator.class, z9.createSoftwareUpdateFileValidator(m, "armhf"));
			// The parser is null exactly for the _IC Apollo models and the OSDP reader models.
			assertEquals(m.name().contains("_IC") || m.name().startsWith("CRED_READER"), z9.createSoftwareUpdateFilenameParser(m) == null);
		}

		// Models a factory does not serve; sub-models of the Hager lock get what the Hager lock gets.
		assertNull(z9.createSoftwareUpdateFileValidator(DOOR_MERCURY, null));
		assertNull(z9.createSoftwareUpdateFilenameParser(IO_CONTROLLER_MERCURY_LP1502));
		assertNull(mercury.createSoftwareUpdateFileValidator(IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, null));
		assertNull(mercury.createSoftwareUpdateFilenameParser(DOOR_ASSA_APERIO));
		// devModToUse maps each sub-model whose parent is DOOR_Z9_LOCK_HAGER to that parent and
		// every other model to itself, so Hager sub-models get the Hager lock's parser.
		for (DevMod m : DevMod.values()) {
			final boolean hager = m.getParentDevMod() == DOOR_Z9_LOCK_HAGER;
			assertEquals(hager ? DOOR_Z9_LOCK_HAGER : m, Z9SoftwareUpdateFileValidatorFactory.devModToUse(m));
			if (hager) {
				assertInstanceOf(Z9SoftwareUpdateFilenameParser.class, z9.createSoftwareUpdateFilenameParser(m));
			}
		}
	}
}
