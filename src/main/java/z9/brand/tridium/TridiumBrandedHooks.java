/*
 * Gives the branded-hooks base a Tridium license handler; one handler is created per hooks
 * instance, and that same handler is returned on every getLicenseHandler call.
 */
package z9.brand.tridium;

import z9.brand.BrandedHooksBase;
import z9.license.LicenseHandler;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.REFLECTION) // Used via reflection
public class TridiumBrandedHooks extends BrandedHooksBase {

	private final TridiumLicenseHandler licenseHandler = new TridiumLicenseHandler();

	/**
	 * getLicenseHandler<br>
	 *
	 * @see z9.brand.BrandedHooksBase#getLicenseHandler()
	 */
	@Override
	public LicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

}
