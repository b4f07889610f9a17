/*
 * Lists the severity levels an Evt can carry.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How serious an Evt is.
 */
@XmlType(name = "EvtSeverity", namespace = "z9security.com")
public enum EvtSeverity {
	INFO,
	WARNING,
	CRITICAL
}
