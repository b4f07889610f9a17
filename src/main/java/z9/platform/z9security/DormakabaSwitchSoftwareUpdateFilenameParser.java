/*
 * Extracts the version from a firmware filename of the form name_version.bin; the whole filename
 * must match.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFilenameParser;

/**
 * Firmware of the dormakaba locks: <code>&lt;name&gt;_&lt;version&gt;.bin</code>, e.g. <code>blue_2.1.7.bin</code>.
 */
@Obfuscate
public class DormakabaSwitchSoftwareUpdateFilenameParser implements SoftwareUpdateFilenameParser {
	/**
	 * Case-sensitive, and the version needs at least two dot-separated numbers. For example,
	 * blue_2.1.7.bin gives 2.1.7, while blue_2.bin or blue_2.1.7.BIN gives null.
	 */
	private static final Pattern PATTERN = Pattern.compile("[A-Za-z0-9]+_(\\d+(?:\\.\\d+)+)\\.bin");

	@Override
	@CheckForNull
	public String parseVersion(@NonNull String filename) {
		final Matcher m = PATTERN.matcher(filename);
		return m.matches() ? m.group(1) : null;
	}
}
