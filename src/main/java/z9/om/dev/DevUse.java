package z9.om.dev;

/**
 * What a device is used for.
 */
public enum DevUse {
	DOOR_EXIT,
	IO_CONTROLLER_SECONDARY
}
