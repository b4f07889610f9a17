/*
 * Reads the brand once, at class initialization, so later changes to the property are not seen.
 */
package z9.presentation;

/**
 * This build's brand: the system property z9.brand, "tridium" unless set. The brand picks the
 * branded hooks and the install data.
 */
public final class SoftwareVersion {

	public static final String BRAND = System.getProperty("z9.brand", "tridium");

	private SoftwareVersion() {
	}
}
