/*
 * What a device is used for, such as a door exit or a secondary IO controller.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlType;

/**
 * What a device is used for.
 */
@XmlType(name = "DevUse", namespace = "z9security.com")
public enum DevUse {
	DOOR_EXIT,
	IO_CONTROLLER_SECONDARY
}
