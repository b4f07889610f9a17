package z9.om.dev.state;

/**
 * Device state aspect BypassState.
 */
public enum BypassState {
	BYPASSED,
	NOT_BYPASSED
}
