/*
 * Groups three lists of Incident entities (saved, updated and deleted) into one XML message, with
 * each list item written as its own child element. The constructor keeps the three lists as given,
 * without copying them or checking them for null.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import javax.persistence.Embedded;

import z9.om.incident.Incident;

/**
 * Incidents saved, updated and deleted together.
 */
@XmlRootElement(name = "IncidentsTupleMqMsg", namespace = "z9security.com")
@XmlType(name = "IncidentsTupleMqMsg", namespace = "z9security.com")
public class IncidentsTupleMqMsg {
	/**
	 * The three lists are independent, and nothing checks that an incident appears in only one of
	 * them.
	 */
	private List<Incident> saves;
	private List<Incident> updates;
	private List<Incident> deletes;

	public IncidentsTupleMqMsg() {
	}

	public IncidentsTupleMqMsg(List<Incident> saves, List<Incident> updates, List<Incident> deletes) {
		this.saves = saves;
		this.updates = updates;
		this.deletes = deletes;
	}

	@XmlElement
	@Embedded
	public List<Incident> getSaves() { return saves; }
	public void setSaves(List<Incident> saves) { this.saves = saves; }

	@XmlElement
	@Embedded
	public List<Incident> getUpdates() { return updates; }
	public void setUpdates(List<Incident> updates) { this.updates = updates; }

	@XmlElement
	@Embedded
	public List<Incident> getDeletes() { return deletes; }
	public void setDeletes(List<Incident> deletes) { this.deletes = deletes; }
}
