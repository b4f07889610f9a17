/*
 * Device kinds, from node and IO controller to door, reader, area, camera and VMS.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of device.
 */
@XmlType(name = "DevType", namespace = "z9security.com")
public enum DevType {
	NODE_DEV,
	IO_CONTROLLER,
	DOOR,
	CRED_READER,
	CONTROLLED_AREA,
	CAMERA,
	VMS
}
