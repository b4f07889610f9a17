package z9.brand.tridium;

import z9.license.DefaultCloudLicenseHandler;

/**
 * Same as DefaultCloudLicenseHandler, except that exit doors count towards the licensed door
 * limit.
 */
public class TridiumLicenseHandler extends DefaultCloudLicenseHandler {

	/**
	 * doNotCountExitDoorsTowardsLicenseLimit<br>
	 *
	 * @see z9.license.DefaultCloudLicenseHandler#doNotCountExitDoorsTowardsLicenseLimit()
	 */
	@Override
	public boolean doNotCountExitDoorsTowardsLicenseLimit() {
		return false; // Do count both in and out doors towards the door limit
	}

}
