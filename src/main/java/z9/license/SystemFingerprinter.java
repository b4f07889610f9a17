/*
 * Derives a node fingerprint by hashing a newline-joined text of the node UUID, the handler's
 * class name and two operating-system properties. The flag-taking overload only delegates, so both
 * overloads always return the same bytes for the same inputs. Any of these inputs that changes,
 * such as a different handler implementation or a move to another architecture, gives a different
 * fingerprint.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;

/**
 * Reads a node's fingerprint: SHA-256 over the node UUID, the licence handler's class and the
 * operating system's name and architecture, so it is the same on every read for one node.
 */
public final class SystemFingerprinter {

	private SystemFingerprinter() {
	}

	/**
	 * @param connection not read
	 */
	public static SystemFingerprint read(@CheckForNull Connection connection, @CheckForNull String nodeUuid, LicenseHandler licenseHandler)
			throws NoSuchAlgorithmException {
		// The newlines keep neighbouring values from running together; a null nodeUuid or a
		// missing system property is joined as the text "null".
		final String facts = nodeUuid + "\n" + licenseHandler.getClass().getName() + "\n" + System.getProperty("os.name") + "\n" + System.getProperty("os.arch");
		// UTF-8 makes the hashed bytes independent of the platform charset; every Java platform
		// must provide SHA-256, so the declared NoSuchAlgorithmException only passes through.
		return new SystemFingerprint(MessageDigest.getInstance("SHA-256").digest(facts.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The same fingerprint as read(connection, nodeUuid, licenseHandler).
	 *
	 * @param required not read: reading cannot fail for want of a part
	 * @param log not read: the fingerprint is not logged
	 */
	public static SystemFingerprint read(boolean required, boolean log, @CheckForNull Connection connection, @CheckForNull String nodeUuid,
			LicenseHandler licenseHandler) throws NoSuchAlgorithmException {
		return read(connection, nodeUuid, licenseHandler);
	}
}
