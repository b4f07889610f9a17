/*
 * Splits controller and lock update filenames into platform, version and an optional architecture.
 * match is shared with Z9SoftwareUpdateFileValidator, so both read the same groups, and
 * parseVersion returns only the version.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFilenameParser;

/**
 * Update files of the Z9 controllers and locks: <code>&lt;platform&gt;-&lt;version&gt;[-&lt;arch&gt;].tar.gz</code>,
 * e.g. <code>mdi-2.4.1-armhf.tar.gz</code>.
 */
@Obfuscate
public class Z9SoftwareUpdateFilenameParser implements SoftwareUpdateFilenameParser {
	/**
	 * Case-sensitive, whole-name match. The platform is lowercase letters and digits, the version
	 * at least two dot-separated numbers, and the architecture optional. For example,
	 * mdi-2.4.1-armhf.tar.gz gives mdi, 2.4.1 and armhf, while MDI-2.4.1.tar.gz does not match.
	 */
	private static final Pattern PATTERN = Pattern.compile("([a-z0-9]+)-(\\d+(?:\\.\\d+)+)(?:-([A-Za-z0-9_]+))?\\.tar\\.gz");

	// Groups: 1 platform, 2 version, 3 arch (null when absent); null when filename does not match.
	@CheckForNull
	static Matcher match(@NonNull String filename) {
		final Matcher m = PATTERN.matcher(filename);
		// Returned only after matches() succeeded, so callers can read its groups directly.
		return m.matches() ? m : null;
	}

	@Override
	@CheckForNull
	public String parseVersion(@NonNull String filename) {
		final Matcher m = match(filename);
		return m != null ? m.group(2) : null;
	}
}
