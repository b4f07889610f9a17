/*
 * Three commands; JAXB carries each command as its constant name in XML.
 */
package z9.om.dev.actions;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Action a device can be told to do.
 */
@XmlType(name = "DevActionType", namespace = "z9security.com")
public enum DevActionType {
	CONTROLLER_RESYNC,
	CONTROLLER_REBOOT,
	DOOR_MOMENTARY_UNLOCK
}
