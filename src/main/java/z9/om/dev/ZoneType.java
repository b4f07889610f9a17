/*
 * Three zone kinds; JAXB writes each one as its constant name.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of intrusion zone.
 */
@XmlType(name = "ZoneType", namespace = "z9security.com")
public enum ZoneType {
	INTERIOR,
	PERIMETER,
	ENTRY_EXIT
}
