package z9.om.dev.state;

/**
 * Device state aspect ConfigState.
 */
public enum ConfigState {
	CONFIGURED,
	NOT_CONFIGURED
}
