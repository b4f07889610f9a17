package z9.om.dev.state;

/**
 * Device state aspect CommActivityState.
 */
public enum CommActivityState {
	ACTIVE,
	IDLE
}
