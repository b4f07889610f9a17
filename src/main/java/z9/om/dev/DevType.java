package z9.om.dev;

import z9.om.dev.types.VMS;

/**
 * Kind of device.
 */
public enum DevType {
	NODE_DEV,
	IO_CONTROLLER,
	DOOR,
	CRED_READER,
	CONTROLLED_AREA,
	CAMERA,
	VMS
}
