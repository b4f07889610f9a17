package z9.om.dev.actions;

/**
 * Kind of DevActionParams.
 */
public enum DevActionParamsType {
	SOFTWARE_UPDATE,
	DEVICE_FILE_TRANSFER
}
