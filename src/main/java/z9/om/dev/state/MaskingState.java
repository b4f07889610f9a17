package z9.om.dev.state;

/**
 * Device state aspect MaskingState.
 */
public enum MaskingState {
	NOT_MASKED,
	MASKED
}
