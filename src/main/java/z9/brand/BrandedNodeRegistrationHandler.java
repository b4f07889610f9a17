/*
 * Single-method hook a brand may supply through BrandedHooksBase.getNodeRegistrationHandler, which
 * returns null by default.
 */
package z9.brand;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import z9.config.LicenseConfig;
import z9.license.LicenseException;

/**
 * Registers this node with the brand before the licence is loaded.
 */
public interface BrandedNodeRegistrationHandler {

	void initialize(@CheckForNull LicenseConfig licenseConfig) throws LicenseException;
}
