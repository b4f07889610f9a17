/*
 * Holds one static helper; the private constructor stops instances.
 */
package z9.brand.mdi;

/**
 * The door timing rule shared with the Aperio template.
 */
public final class DevCreationTemplateData_IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY {
	private DevCreationTemplateData_IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY() {
	}

	/** The extended strike time (for extended access) of a door with the given strike time: twice it, in ms. */
	public static int EXT_STRIKE_TIME(int strikeTime) {
		// Plain int arithmetic: 3000 gives 6000, and inputs above 1073741823 wrap to a negative
		// result.
		return 2 * strikeTime;
	}
}
