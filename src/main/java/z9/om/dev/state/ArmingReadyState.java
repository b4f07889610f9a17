package z9.om.dev.state;

/**
 * Device state aspect ArmingReadyState.
 */
public enum ArmingReadyState {
	READY,
	NOT_READY
}
