/*
 * Extracts a controller firmware version from a .crc filename whose model is ep, lp or mp plus
 * four digits, turning underscores into dots.
 */
package z9.platform.z9security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z9.obfuscation.Obfuscate;
import z9.platform.SoftwareUpdateFilenameParser;

/**
 * Firmware of the Mercury EP, LP and MP controllers: <code>&lt;model&gt;_&lt;version, parts joined by _&gt;.crc</code>,
 * e.g. <code>lp1502_1_29_3.crc</code> (version 1.29.3).
 */
@Obfuscate
public class MercurySoftwareUpdateFilenameParser implements SoftwareUpdateFilenameParser {
	/**
	 * Ignores case and must match the whole name. The model needs exactly four digits and the
	 * version at least two parts. For example, LP1502_1_29_3.CRC gives 1.29.3, while lp150_1_2.crc
	 * or lp1502_7.crc gives null.
	 */
	private static final Pattern PATTERN = Pattern.compile("(?i)(?:ep|lp|mp)\\d{4}_(\\d+(?:_\\d+)+)\\.crc");

	@Override
	@CheckForNull
	public String parseVersion(@NonNull String filename) {
		final Matcher m = PATTERN.matcher(filename);
		return m.matches() ? m.group(1).replace('_', '.') : null;
	}
}
