/*
 * Accepts every filename and content without inspecting either, so isValid returns true even for
 * empty content.
 */
package z9.platform;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.om.dev.DevMod;

/**
 * For device models whose update files are checked by the device itself: any file is valid.
 */
public class AlwaysValidSoftwareUpdateFileValidator implements SoftwareUpdateFileValidator {

	public AlwaysValidSoftwareUpdateFileValidator(@NonNull DevMod devMod) {
	}

	@Override
	public boolean isValid(@NonNull String filename, @NonNull byte[] content) {
		return true;
	}
}
