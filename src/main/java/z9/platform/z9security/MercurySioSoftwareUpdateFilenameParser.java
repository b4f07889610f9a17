/*
 * Extracts a board firmware version from an mr-prefixed .crc filename, rewriting its
 * underscore-separated parts with dots.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFilenameParser;

/**
 * Firmware of the Mercury MR serial I/O boards: <code>mr&lt;model&gt;_&lt;version, parts joined by _&gt;.crc</code>,
 * e.g. <code>mr52_3_12_0.crc</code> (version 3.12.0).
 */
@Obfuscate
public class MercurySioSoftwareUpdateFilenameParser implements SoftwareUpdateFilenameParser {
	/**
	 * Ignores case and must match the whole name. The model ends at the first underscore, and at
	 * least two version parts are needed. For example, MR52_3_12_0.CRC gives 3.12.0, while
	 * mr52_3.crc gives null.
	 */
	private static final Pattern PATTERN = Pattern.compile("(?i)mr[0-9a-z]+_(\\d+(?:_\\d+)+)\\.crc");

	@Override
	@CheckForNull
	public String parseVersion(@NonNull String filename) {
		final Matcher m = PATTERN.matcher(filename);
		return m.matches() ? m.group(1).replace('_', '.') : null;
	}
}
