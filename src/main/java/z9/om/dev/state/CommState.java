package z9.om.dev.state;

/**
 * Device state aspect CommState.
 */
public enum CommState {
	ONLINE,
	OFFLINE
}
