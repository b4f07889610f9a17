/*
 * Accepts an upload only when all of these hold: its name parses with the pattern shared with
 * Z9SoftwareUpdateFilenameParser, it names the configured platform, and it carries the configured
 * architecture if one is set. Its bytes must also start with the gzip header.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFileValidator;

/**
 * A Z9 controller update: named as Z9SoftwareUpdateFilenameParser says, for this platform and (when
 * given) this release architecture, and gzip content.
 */
@Obfuscate
public class Z9SoftwareUpdateFileValidator implements SoftwareUpdateFileValidator {
	/**
	 * Compared exactly, case included, with group 1 of the filename.
	 */
	private final String platformName;
	/**
	 * Null accepts any architecture, and also a name with none.
	 */
	private final String releaseArch;

	public Z9SoftwareUpdateFileValidator(@NonNull String platformName, @CheckForNull String releaseArch) {
		this.platformName = platformName;
		this.releaseArch = releaseArch;
	}

	@Override
	public boolean isValid(@NonNull String filename, @NonNull byte[] content) {
		final Matcher m = Z9SoftwareUpdateFilenameParser.match(filename);
		// With releaseArch armhf, mdi-2.4.1-armhf.tar.gz passes but mdi-2.4.1.tar.gz fails,
		// because its group 3 is null. The length test keeps the header check from reading past a
		// shorter array.
		return m != null && m.group(1).equals(platformName) && (releaseArch == null || releaseArch.equals(m.group(3)))
				&& content.length >= 2 && content[0] == (byte) 0x1f && content[1] == (byte) 0x8b;
	}
}
