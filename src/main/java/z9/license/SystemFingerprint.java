/*
 * Wraps the raw digest bytes; its constructor is package-private, so only code in z9.license
 * builds one.
 */
package z9.license;

/**
 * A node's machine identity, as SystemFingerprinter reads it.
 */
public final class SystemFingerprint {

	final byte[] bytes;

	SystemFingerprint(byte[] bytes) {
		this.bytes = bytes;
	}
}
