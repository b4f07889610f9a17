/*
 * Two values, persisted in DevState by constant name and exposed as an attribute.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Values of one aspect of a device's state.
 */
@XmlType(name = "LicenseState", namespace = "z9security.com")
public enum LicenseState {
	LICENSED,
	UNLICENSED
}
