/*
 * Lists the door mode types a DoorMode can hold.
 */
package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How a door admits.
 */
@XmlType(name = "DoorModeType", namespace = "z9security.com")
public enum DoorModeType {
	CARD_ONLY,
	LOCKED,
	UNLOCKED
}
