/*
 * Derives the product name from SoftwareVersion.BRAND alone and holds no state.
 */
package z9.brand;

import z9.presentation.SoftwareVersion;

/**
 * The brand's texts shown to users, such as the product name that messages to cred holders are
 * signed with: those of the brand this build runs as.
 */
public class RebrandingPackageMgr {

	public String getProductName() {
		// Only the first character is upper-cased and the rest kept as is, so "fooBar" gives
		// "FooBar".
		return Character.toUpperCase(SoftwareVersion.BRAND.charAt(0)) + SoftwareVersion.BRAND.substring(1);
	}
}
