package z9.om.dev.state;

/**
 * Device state aspect ActivityState.
 */
public enum ActivityState {
	ACTIVE,
	INACTIVE
}
