/*
 * Lists the templates from which devices can be created, marshalled as DevCreationTemplateType.
 */
package z9.om.api;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Template for creating devices.
 */
@XmlType(name = "DevCreationTemplateType", namespace = "z9security.com")
public enum DevCreationTemplateType {
	IO_CONTROLLER_ASSA_APERIO,
	DOOR_ASSA_APERIO,
	IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY
}
