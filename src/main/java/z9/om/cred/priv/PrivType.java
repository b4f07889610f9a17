/*
 * Names the kinds of privilege, app and door.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of privilege.
 */
@XmlType(name = "PrivType", namespace = "z9security.com")
public enum PrivType {
	APP,
	DOOR
}
