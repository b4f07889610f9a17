/*
 * Accepts a firmware image when three checks pass: its name parses with
 * Z9SoftwareUpdateFilenameParser_ZKC5, its architecture matches the configured one if set, and it
 * has at least one byte. The bytes themselves are not inspected.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFileValidator;

/**
 * A ZK C5 firmware image: named as Z9SoftwareUpdateFilenameParser_ZKC5 says, for this release
 * architecture when given, and not empty.
 */
@Obfuscate
public class Z9SoftwareUpdateFileValidator_ZKC5 implements SoftwareUpdateFileValidator {
	/**
	 * Null lets any architecture through; the pattern always yields one, so a matching name never
	 * lacks it.
	 */
	private final String releaseArch;

	public Z9SoftwareUpdateFileValidator_ZKC5(@CheckForNull String releaseArch) {
		this.releaseArch = releaseArch;
	}

	@Override
	public boolean isValid(@NonNull String filename, @NonNull byte[] content) {
		final Matcher m = Z9SoftwareUpdateFilenameParser_ZKC5.match(filename);
		return m != null && (releaseArch == null || releaseArch.equals(m.group(2))) && content.length > 0;
	}
}
