/*
 * Finer device kinds within a DevType, stored by name where used.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Finer kind of device within its DevType.
 */
@XmlType(name = "DevSubType", namespace = "z9security.com")
public enum DevSubType {
	IO_CONTROLLER_SUB
}
