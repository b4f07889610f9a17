/*
 * Names how a device is reached; NETWORK is the only value.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How a device is reached.
 */
@XmlType(name = "CommFamily", namespace = "z9security.com")
public enum CommFamily {
	NETWORK
}
