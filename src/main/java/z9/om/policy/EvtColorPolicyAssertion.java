/*
 * Policy assertion subtype holding one colour, stored as embedded columns in the shared
 * PolicyAssertion table.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.Color;

/**
 * Shows the triggering Evts in a colour.
 */
@Entity
@DiscriminatorValue("EvtColorPolicyAssertion")
@XmlType(name = "EvtColorPolicyAssertion", namespace = "z9security.com")
public class EvtColorPolicyAssertion extends PolicyAssertion {
	/**
	 * Starts non-null, so callers can set the colour's fields without creating a Color first.
	 */
	private Color color = new Color();

	@Embedded
	@XmlElement
	public Color getColor() { return color; }
	public void setColor(Color color) { this.color = color; }
}
