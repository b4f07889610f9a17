/*
 * Holds the reason the node is unlicensed and reports it. INITIALIZE writes the node UUID into
 * that reason and throws, and INSTANCE() throws with whatever reason was last written, or the
 * default one if INITIALIZE never ran.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Date;

import z9.config.LicenseConfig;

/**
 * The process's global licence state. This build reads no licence and none can be had, so
 * INITIALIZE leaves the node unlicensed and INSTANCE() always throws, saying why.
 */
public final class LicenseSingleton {

	/**
	 * Volatile, so a thread calling INSTANCE() sees the reason another thread's INITIALIZE wrote.
	 */
	private static volatile String unlicensedReason = "licensing is not initialized";

	Product product;
	Date trialExpirationDate;
	Boolean trialExpirationDateIsRenewalDate;

	private LicenseSingleton() {
	}

	/**
	 * @throws LicenseException always: no licence is available for the node
	 */
	public static void INITIALIZE(@CheckForNull LicenseConfig licenseConfig, @CheckForNull String nodeUuid, LicenseHandler licenseHandler)
			throws LicenseException {
		// A null nodeUuid appears as the text "null" in the message.
		unlicensedReason = "no license is available for node " + nodeUuid;
		throw new LicenseException(unlicensedReason);
	}

	/**
	 * @throws LicenseException always, since no licence is loaded
	 */
	public static LicenseSingleton INSTANCE() throws LicenseException {
		throw new LicenseException(unlicensedReason);
	}
}
