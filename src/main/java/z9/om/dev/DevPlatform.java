/*
 * Device families. Dev stores these by ordinal, so constant order is what gets persisted.
 */
package z9.om.dev;

/**
 * A family of devices with its own driver.
 */
public enum DevPlatform {
	CORE,
	MERCURY,
	HID_AERO,
	ASSA_APERIO
}
