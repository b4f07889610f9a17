package z9.platform;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;

/**
 * Implementations pick by device model; callers must handle null from either method, meaning this
 * factory has nothing for that model.
 */
@Obfuscate
public interface SoftwareUpdateFileValidatorFactory {
	// Returns a SoftwareUpdateFileValidator for the specified devMod and releaseArch.
	// Returns null when none available.
	@CheckForNull
	SoftwareUpdateFileValidator createSoftwareUpdateFileValidator(@NonNull DevMod devMod, @CheckForNull String releaseArch);

	// Returns a SoftwareUpdateFilenameParser for the specified devMod.
	// Returns null when none available.
	@CheckForNull
	SoftwareUpdateFilenameParser createSoftwareUpdateFilenameParser(@NonNull DevMod devMod);
}
