package z9.om.dev.state;

/**
 * Device state aspect LicenseState.
 */
public enum LicenseState {
	LICENSED,
	UNLICENSED
}
