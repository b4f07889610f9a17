package z9.om.dev.state;

/**
 * Device state aspect PowerState.
 */
public enum PowerState {
	NORMAL,
	FAILED
}
