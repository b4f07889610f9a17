/*
 * Chooses software update validators and filename parsers for Z9 family devices, after devModToUse
 * first maps Hager lock sub-models to DOOR_Z9_LOCK_HAGER. The validator method covers controllers,
 * OSDP readers and doors. The MDI DDC2 and ZK C5 controllers get checking validators that receive
 * releaseArch, and the other listed models get one that accepts any file. The parser method covers
 * fewer models: the Apollo IC2 and IC4 controllers and the OSDP readers get a validator but a null
 * parser.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.platform.AlwaysValidSoftwareUpdateFileValidator;
import z9.platform.SoftwareUpdateFileValidator;
import z9.platform.SoftwareUpdateFileValidatorFactory;
import z9.platform.SoftwareUpdateFilenameParser;

@Obfuscate
public class Z9SoftwareUpdateFileValidatorFactory implements SoftwareUpdateFileValidatorFactory {
	@Override
	@CheckForNull
	public SoftwareUpdateFileValidator createSoftwareUpdateFileValidator(@NonNull DevMod devMod, @CheckForNull String releaseArch) {
		// The switch runs on the normalised model, so a sub-model whose parent is
		// DOOR_Z9_LOCK_HAGER hits the DOOR_Z9_LOCK_HAGER case.
		switch (devModToUse(devMod)) {
			// iocontrollers
			case IO_CONTROLLER_Z9_SPCORE_MDI_DDC2:
				// releaseArch is passed through as given, and it may be null.
				return new Z9SoftwareUpdateFileValidator("mdi", releaseArch);
			case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
				return new Z9SoftwareUpdateFileValidator_ZKC5(releaseArch);
			case IO_CONTROLLER_Z9_SPCORE_APOLLO:
			case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2:
			case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4:
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);

			// credreaders
			case CRED_READER_OSDP:
			case CRED_READER_OSDP_FARPOINTE:
			case CRED_READER_OSDP_WAVELYNX:
			case CRED_READER_OSDP_HID:
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);

			// doors
			case DOOR_DORMAKABA_BLUE:
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);

			// cred readers embedded in doors or doors
			case DOOR_Z9_LOCK:
			case DOOR_Z9_LOCK_HAGER:
				// The validator gets the caller's devMod, not the normalised one, so a Hager
				// sub-model keeps its own model here.
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);

			default:
				return null;
		}
	}

	@Override
	public SoftwareUpdateFilenameParser createSoftwareUpdateFilenameParser(DevMod devMod) {
		switch (devModToUse(devMod)) {
			// iocontrollers and doors
			case IO_CONTROLLER_Z9_SPCORE_MDI_DDC2:
			// Only the base Apollo model gets a parser, so APOLLO_IC2 and APOLLO_IC4 fall to the
			// default and get null.
			case IO_CONTROLLER_Z9_SPCORE_APOLLO:
			case DOOR_Z9_LOCK:
			case DOOR_Z9_LOCK_HAGER:
				return new Z9SoftwareUpdateFilenameParser();
			case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
				return new Z9SoftwareUpdateFilenameParser_ZKC5();
			case DOOR_DORMAKABA_BLUE:
				return new DormakabaSwitchSoftwareUpdateFilenameParser();
			default:
				return null;
		}
	}

	// Sub-models of DOOR_Z9_LOCK_HAGER are handled as their parent model
	@NonNull
	public static DevMod devModToUse(@NonNull DevMod devMod) {
		// Only the direct parent is checked. A model whose grandparent is DOOR_Z9_LOCK_HAGER is
		// returned unchanged, and so is DOOR_Z9_LOCK_HAGER itself unless its own parent is
		// DOOR_Z9_LOCK_HAGER.
		if (devMod.getParentDevMod() == DevMod.DOOR_Z9_LOCK_HAGER) {
			return devMod.getParentDevMod();
		}
		else {
			return devMod;
		}
	}

}
