/*
 * Three values rather than two, so switches on it need an EXIT_DELAY branch.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Values of one aspect of a device's state.
 */
@XmlType(name = "DelayState", namespace = "z9security.com")
public enum DelayState {
	NO_DELAY,
	ENTRY_DELAY,
	EXIT_DELAY
}
