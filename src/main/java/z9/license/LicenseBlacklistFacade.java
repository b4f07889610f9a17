/*
 * Answers every blacklist check with false, for any brand and MAC address, null ones included.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Devices barred by brand and MAC address. No blacklist ships with this build, so none is barred.
 */
public final class LicenseBlacklistFacade {

	private LicenseBlacklistFacade() {
	}

	public static boolean isBlacklisted(@CheckForNull String brand, @CheckForNull String macAddress) {
		return false;
	}
}
