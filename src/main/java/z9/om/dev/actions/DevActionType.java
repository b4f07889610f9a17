package z9.om.dev.actions;

/**
 * Action a device can be told to do.
 */
public enum DevActionType {
	CONTROLLER_RESYNC,
	CONTROLLER_REBOOT,
	DOOR_MOMENTARY_UNLOCK
}
