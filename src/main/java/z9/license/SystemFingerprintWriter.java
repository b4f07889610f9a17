/*
 * Renders a fingerprint's bytes as hex text.
 */
package z9.license;

import java.util.HexFormat;

/**
 * Writes a SystemFingerprint as text.
 */
public class SystemFingerprintWriter {

	/**
	 * Lower-case hex digits, two per byte.
	 */
	public String writeToHexString(SystemFingerprint fingerprint) {
		// A SHA-256 fingerprint of 32 bytes gives 64 characters.
		return HexFormat.of().formatHex(fingerprint.bytes);
	}
}
