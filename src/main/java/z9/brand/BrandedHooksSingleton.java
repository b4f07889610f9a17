/*
 * Builds the brand's hooks once, when the class is initialized, and every caller shares that one
 * instance.
 */
package z9.brand;

import z9.presentation.SoftwareVersion;

/**
 * The hooks of this build's brand (SoftwareVersion.BRAND): the class
 * z9.brand.&lt;brand&gt;.&lt;Brand&gt;BrandedHooks, e.g. z9.brand.tridium.TridiumBrandedHooks, made by
 * reflection.
 */
public final class BrandedHooksSingleton {

	/**
	 * Assigned during class initialization, so a failure in create first surfaces as
	 * ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
	 */
	public static final BrandedHooksBase INSTANCE = create(SoftwareVersion.BRAND);

	private BrandedHooksSingleton() {
	}

	private static BrandedHooksBase create(String brand) {
		// Brand "fooBar" gives z9.brand.foobar.FoobarBrandedHooks. The package is all lower case,
		// and the class name keeps only its first letter upper case.
		final String name = "z9.brand." + brand.toLowerCase() + "." + Character.toUpperCase(brand.charAt(0)) + brand.substring(1).toLowerCase() + "BrandedHooks";
		try {
			return Class.forName(name).asSubclass(BrandedHooksBase.class).getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			// ClassCastException is caught too: it comes from a class with that name that does not
			// extend BrandedHooksBase.
			throw new IllegalStateException("No branded hooks " + name + " for brand " + brand, e);
		}
	}
}
