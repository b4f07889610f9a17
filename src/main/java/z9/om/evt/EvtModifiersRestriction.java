/*
 * Wraps an EvtModifiers so it can serve as a restriction, embedded in its owner and written as a
 * nested XML element.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;

/**
 * Restriction by the modifiers of an Evt: a modifier left null is not restricted.
 */
@Embeddable
@XmlType(name = "EvtModifiersRestriction", namespace = "z9security.com")
public class EvtModifiersRestriction {
	/**
	 * Starts as an EvtModifiers whose armed flag is null, so a new restriction limits no modifier.
	 */
	private EvtModifiers evtModifiers = new EvtModifiers();

	@Embedded
	@XmlElement
	public EvtModifiers getEvtModifiers() { return evtModifiers; }
	public void setEvtModifiers(EvtModifiers evtModifiers) { this.evtModifiers = evtModifiers; }
}
