package z9.om.dev.state;

/**
 * Device state aspect SecurityState.
 */
public enum SecurityState {
	SECURE,
	TAMPER
}
