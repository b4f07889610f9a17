/*
 * Stores an incident as a persisted entity whose only own field is its state, kept by constant
 * name in the database and written as an XML attribute; the state is null until set.
 */
package z9.om.incident;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.BaseEntity;

/**
 * An incident raised by a policy, to be handled by an operator.
 */
@Entity
@XmlType(name = "Incident", namespace = "z9security.com")
public class Incident extends BaseEntity {
	private IncidentState incidentState;

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public IncidentState getIncidentState() { return incidentState; }
	public void setIncidentState(IncidentState incidentState) { this.incidentState = incidentState; }
}
