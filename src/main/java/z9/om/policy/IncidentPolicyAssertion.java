/*
 * Policy assertion subtype holding an incident priority attribute and an embedded colour, stored
 * in the shared PolicyAssertion table.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.Color;

/**
 * Raises an Incident of the given priority, shown in a colour.
 */
@Entity
@DiscriminatorValue("IncidentPolicyAssertion")
@XmlType(name = "IncidentPolicyAssertion", namespace = "z9security.com")
public class IncidentPolicyAssertion extends PolicyAssertion {
	/**
	 * An Integer, so it may be null, and nothing here limits its range.
	 */
	private Integer priority;
	/**
	 * Initialised to an empty Color, so it is present even when never set.
	 */
	private Color color = new Color();

	@XmlAttribute
	public Integer getPriority() { return priority; }
	public void setPriority(Integer priority) { this.priority = priority; }

	@Embedded
	@XmlElement
	public Color getColor() { return color; }
	public void setColor(Color color) { this.color = color; }
}
