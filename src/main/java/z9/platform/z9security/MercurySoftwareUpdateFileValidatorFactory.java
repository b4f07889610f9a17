/*
 * Chooses software update helpers for Mercury IO controller models, grouped as twelve EP, LP and
 * MP models and six MR models. Every model in either group gets an
 * AlwaysValidSoftwareUpdateFileValidator built from its own devMod, and releaseArch is never read.
 * The two groups differ only in the filename parser: the EP, LP and MP models get
 * MercurySoftwareUpdateFilenameParser and the MR models get
 * MercurySioSoftwareUpdateFilenameParser. Any other model yields null from both methods, and each
 * call returns a new object.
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
public class MercurySoftwareUpdateFileValidatorFactory implements SoftwareUpdateFileValidatorFactory {
	@Override
	@CheckForNull
	public SoftwareUpdateFileValidator createSoftwareUpdateFileValidator(@NonNull DevMod devMod, @CheckForNull String releaseArch) {
		// A null devMod makes this enum switch throw NullPointerException.
		switch (devMod) {
			case IO_CONTROLLER_MERCURY_EP1501:
			case IO_CONTROLLER_MERCURY_EP1502:
			case IO_CONTROLLER_MERCURY_EP2500:
			case IO_CONTROLLER_MERCURY_EP4502:
			case IO_CONTROLLER_MERCURY_LP1501:
			case IO_CONTROLLER_MERCURY_LP1502:
			case IO_CONTROLLER_MERCURY_LP2500:
			case IO_CONTROLLER_MERCURY_LP4502:
			case IO_CONTROLLER_MERCURY_MP1501:
			case IO_CONTROLLER_MERCURY_MP1502:
			case IO_CONTROLLER_MERCURY_MP2500:
			case IO_CONTROLLER_MERCURY_MP4502:
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);
			// The MR models get the same validator as the group above; they are kept apart because
			// their filename parser differs.
			case IO_CONTROLLER_MERCURY_MR50:
			case IO_CONTROLLER_MERCURY_MR52:
			case IO_CONTROLLER_MERCURY_MR16IN:
			case IO_CONTROLLER_MERCURY_MR16OUT:
			case IO_CONTROLLER_MERCURY_MR51E:
			case IO_CONTROLLER_MERCURY_MR62E:
				return new AlwaysValidSoftwareUpdateFileValidator(devMod);
			// Null tells the caller that there is no validator for this model, so the result must
			// be checked.
			default:
				return null;
		}
	}

	/**
	 * This uses the same two model groups as the validator method, and any model outside them gets
	 * null.
	 */
	@Override
	public SoftwareUpdateFilenameParser createSoftwareUpdateFilenameParser(DevMod devMod) {
		switch (devMod) {
			case IO_CONTROLLER_MERCURY_EP1501:
			case IO_CONTROLLER_MERCURY_EP1502:
			case IO_CONTROLLER_MERCURY_EP2500:
			case IO_CONTROLLER_MERCURY_EP4502:
			case IO_CONTROLLER_MERCURY_LP1501:
			case IO_CONTROLLER_MERCURY_LP1502:
			case IO_CONTROLLER_MERCURY_LP2500:
			case IO_CONTROLLER_MERCURY_LP4502:
			case IO_CONTROLLER_MERCURY_MP1501:
			case IO_CONTROLLER_MERCURY_MP1502:
			case IO_CONTROLLER_MERCURY_MP2500:
			case IO_CONTROLLER_MERCURY_MP4502:
				return new MercurySoftwareUpdateFilenameParser();
			// The MR models use the Sio filename parser instead of the one used for the EP, LP and
			// MP models.
			case IO_CONTROLLER_MERCURY_MR50:
			case IO_CONTROLLER_MERCURY_MR52:
			case IO_CONTROLLER_MERCURY_MR16IN:
			case IO_CONTROLLER_MERCURY_MR16OUT:
			case IO_CONTROLLER_MERCURY_MR51E:
			case IO_CONTROLLER_MERCURY_MR62E:
				return new MercurySioSoftwareUpdateFilenameParser();
			default:
				return null;
		}
	}

}
