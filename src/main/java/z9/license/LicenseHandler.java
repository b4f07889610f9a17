/*
 * Declares the checks a licence implementation answers. The no-argument verify checks the licence
 * as a whole, and the others check one node, brand, platform, role or Quantifiable. The boolean
 * and account methods do not throw; they expose licence settings that other code consults.
 */
package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.om.AccountLicense;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.DevPlatform;

/**
 * A brand's licence checks. Each verify method throws LicenseException for what the licence does
 * not grant.
 */
public interface LicenseHandler {

	void verify() throws LicenseException;

	/**
	 * Every argument here and in the next three checks may be null, so each implementation decides
	 * whether a missing node id, brand, platform or role passes or throws.
	 */
	void verifyNodeId(@CheckForNull Long nodeId) throws LicenseException;

	void verifyBrand(@CheckForNull String brand) throws LicenseException;

	void verifyDevPlatform(@CheckForNull DevPlatform devPlatform) throws LicenseException;

	void verifyAppPrivRole(@CheckForNull AppPrivRole appPrivRole) throws LicenseException;

	/**
	 * @return the licensed max count of a countable Quantifiable (null: no max), null for a
	 * licensed non-countable one, or 0 for an unlicensed one when returnZeroIfUnlicensed
	 */
	@CheckForNull
	Integer verify(@CheckForNull Quantifiable quantifiable, boolean returnZeroIfUnlicensed) throws LicenseException;

	String[] getAdditionalSerializedCompactLicenses() throws LicenseException;

	/**
	 * Whether exit doors are left out of the consumed door counts.
	 */
	boolean doNotCountExitDoorsTowardsLicenseLimit();

	/**
	 * Whether a request without an account gets defaultGlobalAdminAccountLicense().
	 */
	boolean useDefaultGlobalAccountLicense();

	@CheckForNull
	AccountLicense defaultGlobalAdminAccountLicense();
}
