/*
 * Holds the modifiers of an event, here only the armed flag, which is boxed so that null means it
 * was not set.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

/**
 * Circumstances of an Evt.
 */
@Embeddable
@XmlType(name = "EvtModifiers", namespace = "z9security.com")
public class EvtModifiers {
	private Boolean armed;

	@XmlAttribute
	public Boolean getArmed() { return armed; }
	public void setArmed(Boolean armed) { this.armed = armed; }
}
