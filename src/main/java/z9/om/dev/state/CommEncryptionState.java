package z9.om.dev.state;

/**
 * Device state aspect CommEncryptionState.
 */
public enum CommEncryptionState {
	ENCRYPTED,
	UNENCRYPTED
}
