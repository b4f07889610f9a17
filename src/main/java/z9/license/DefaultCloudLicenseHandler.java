/*
 * Every refusing check builds its exception through unlicensed, so while no licence is loaded it
 * reports LicenseSingleton's own error instead of a per-check message. The quantity check is the
 * one refusal that can be turned into an answer of zero.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.om.AccountLicense;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.DevPlatform;

/**
 * The licence checks against the licence LicenseSingleton holds. The loaded licence state carries
 * no grants of its own, so every check but verify() refuses, and verify() refuses while no licence
 * is loaded. Exit doors are not counted towards the door limit.
 */
public class DefaultCloudLicenseHandler implements LicenseHandler {

	public DefaultCloudLicenseHandler() {
	}

	/**
	 * The exception of a refused check: LicenseSingleton's while no licence is loaded, otherwise
	 * "not licensed".
	 */
	private static LicenseException unlicensed(String what) {
		try {
			// Called only for its exception: when a licence is loaded it returns normally, and the
			// code falls through to the generic message.
			LicenseSingleton.INSTANCE();
		} catch (LicenseException e) {
			return e;
		}
		return new LicenseException(what + " is not licensed");
	}

	@Override
	public void verify() throws LicenseException {
		LicenseSingleton.INSTANCE();
	}

	@Override
	public void verifyNodeId(@CheckForNull Long nodeId) throws LicenseException {
		// A null id goes into the message as "node null".
		throw unlicensed("node " + nodeId);
	}

	@Override
	public void verifyBrand(@CheckForNull String brand) throws LicenseException {
		throw unlicensed("brand " + brand);
	}

	@Override
	public void verifyDevPlatform(@CheckForNull DevPlatform devPlatform) throws LicenseException {
		throw unlicensed("DevPlatform " + devPlatform);
	}

	@Override
	public void verifyAppPrivRole(@CheckForNull AppPrivRole appPrivRole) throws LicenseException {
		throw unlicensed("AppPrivRole " + appPrivRole);
	}

	@Override
	@CheckForNull
	public Integer verify(@CheckForNull Quantifiable quantifiable, boolean returnZeroIfUnlicensed) throws LicenseException {
		// Returns 0 without asking LicenseSingleton, so it answers even while no licence is
		// loaded.
		if (returnZeroIfUnlicensed) {
			return 0;
		}
		throw unlicensed(String.valueOf(quantifiable));
	}

	@Override
	public String[] getAdditionalSerializedCompactLicenses() throws LicenseException {
		throw unlicensed("additional licenses");
	}

	@Override
	public boolean doNotCountExitDoorsTowardsLicenseLimit() {
		return true;
	}

	@Override
	public boolean useDefaultGlobalAccountLicense() {
		return false;
	}

	@Override
	@CheckForNull
	public AccountLicense defaultGlobalAdminAccountLicense() {
		// Together with useDefaultGlobalAccountLicense returning false, no default account licence
		// is ever offered.
		return null;
	}
}
