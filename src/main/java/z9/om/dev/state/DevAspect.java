/*
 * DevAspectStateRestriction stores one of these eight by name in its devAspect property.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Aspect of a device whose state is tracked and asserted.
 */
@XmlType(name = "DevAspect", namespace = "z9security.com")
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
