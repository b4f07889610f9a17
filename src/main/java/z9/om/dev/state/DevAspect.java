package z9.om.dev.state;

/**
 * Aspect of a device whose state is tracked and asserted.
 */
public enum DevAspect {
	NODE_DEV,
	DOOR,
	CONTROLLER,
	CONTROLLED_AREA,
	DEV_GROUP,
	ACTUATOR,
	SENSOR,
	CAMERA
}
