/*
 * Splits the controller's .bin firmware names into version and architecture. match is shared with
 * Z9SoftwareUpdateFileValidator_ZKC5, and parseVersion returns group 1.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFilenameParser;

/**
 * Firmware images of the ZK C5 controller: <code>zkc5_&lt;version&gt;_&lt;arch&gt;.bin</code>, e.g.
 * <code>zkc5_1.3.0_mips.bin</code>.
 */
@Obfuscate
public class Z9SoftwareUpdateFilenameParser_ZKC5 implements SoftwareUpdateFilenameParser {
	/**
	 * Case-sensitive, whole-name match; the architecture is required and contains neither
	 * underscore nor dot. For example, zkc5_1.3.0_mips.bin gives 1.3.0 and mips, while
	 * zkc5_1.3.0.bin or ZKC5_1.3.0_mips.bin does not match.
	 */
	private static final Pattern PATTERN = Pattern.compile("zkc5_(\\d+(?:\\.\\d+)+)_([A-Za-z0-9]+)\\.bin");

	// Groups: 1 version, 2 arch; null when filename does not match.
	@CheckForNull
	static Matcher match(@NonNull String filename) {
		final Matcher m = PATTERN.matcher(filename);
		return m.matches() ? m : null;
	}

	@Override
	@CheckForNull
	public String parseVersion(@NonNull String filename) {
		final Matcher m = match(filename);
		return m != null ? m.group(1) : null;
	}
}
