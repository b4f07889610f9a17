/*
 * Supplies a test brand with one DefaultCloudLicenseHandler, made when the hooks object is built
 * and returned on every call.
 */
package z9.brand.plain;

import z9.brand.BrandedHooksBase;
import z9.license.DefaultCloudLicenseHandler;
import z9.license.LicenseHandler;

/**
 * A brand for tests (-Dz9.brand=plain) whose handler is the default one.
 */
public class PlainBrandedHooks extends BrandedHooksBase {

	private final LicenseHandler licenseHandler = new DefaultCloudLicenseHandler();

	@Override
	public LicenseHandler getLicenseHandler() {
		return licenseHandler;
	}
}
