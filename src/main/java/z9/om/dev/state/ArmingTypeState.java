package z9.om.dev.state;

/**
 * Device state aspect ArmingTypeState.
 */
public enum ArmingTypeState {
	AWAY,
	STAY
}
