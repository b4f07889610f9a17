package z9.om.dev.state;

/**
 * Device state aspect DelayState.
 */
public enum DelayState {
	NO_DELAY,
	ENTRY_DELAY,
	EXIT_DELAY
}
