package z9.om.dev.state;

/**
 * Device state aspect ArmingState.
 */
public enum ArmingState {
	ARMED,
	DISARMED
}
