/*
 * Lists the handling states an Incident can be in.
 */
package z9.om.incident;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Where an Incident is in its handling.
 */
@XmlType(name = "IncidentState", namespace = "z9security.com")
public enum IncidentState {
	OPEN,
	ACKNOWLEDGED,
	CLOSED
}
