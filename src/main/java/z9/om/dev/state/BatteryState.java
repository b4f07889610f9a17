package z9.om.dev.state;

/**
 * Device state aspect BatteryState.
 */
public enum BatteryState {
	OK,
	LOW
}
