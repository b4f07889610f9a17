/*
 * Groups the code, sub-code, severity, schedule and modifiers restrictions into one value,
 * embedded in its owner and written as nested XML elements. Each part starts as a new restriction,
 * so the getters of a fresh EvtRestriction return objects rather than null. Because all parts are
 * embedded in the same table, their column names must stay distinct from one another.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;

/**
 * Restriction of Evts by the restrictions it holds, all of which must match.
 */
@Embeddable
@XmlType(name = "EvtRestriction", namespace = "z9security.com")
public class EvtRestriction {
	/**
	 * A new EvtCodeRestriction has no codes and invert false, so its isEmpty returns true; any
	 * setter below may still replace a part with null.
	 */
	private EvtCodeRestriction evtCodeRestriction = new EvtCodeRestriction();
	private EvtSubCodeRestriction evtSubCodeRestriction = new EvtSubCodeRestriction();
	private EvtSeverityRestriction evtSeverityRestriction = new EvtSeverityRestriction();
	private EvtSchedRestriction evtSchedRestriction = new EvtSchedRestriction();
	private EvtModifiersRestriction evtModifiersRestriction = new EvtModifiersRestriction();

	@Embedded
	@XmlElement
	public EvtCodeRestriction getEvtCodeRestriction() { return evtCodeRestriction; }
	public void setEvtCodeRestriction(EvtCodeRestriction evtCodeRestriction) { this.evtCodeRestriction = evtCodeRestriction; }

	@Embedded
	@XmlElement
	public EvtSubCodeRestriction getEvtSubCodeRestriction() { return evtSubCodeRestriction; }
	public void setEvtSubCodeRestriction(EvtSubCodeRestriction evtSubCodeRestriction) { this.evtSubCodeRestriction = evtSubCodeRestriction; }

	@Embedded
	@XmlElement
	public EvtSeverityRestriction getEvtSeverityRestriction() { return evtSeverityRestriction; }
	public void setEvtSeverityRestriction(EvtSeverityRestriction evtSeverityRestriction) { this.evtSeverityRestriction = evtSeverityRestriction; }

	@Embedded
	@XmlElement
	public EvtSchedRestriction getEvtSchedRestriction() { return evtSchedRestriction; }
	public void setEvtSchedRestriction(EvtSchedRestriction evtSchedRestriction) { this.evtSchedRestriction = evtSchedRestriction; }

	@Embedded
	@XmlElement
	public EvtModifiersRestriction getEvtModifiersRestriction() { return evtModifiersRestriction; }
	public void setEvtModifiersRestriction(EvtModifiersRestriction evtModifiersRestriction) { this.evtModifiersRestriction = evtModifiersRestriction; }
}
