/*
 * Policy trigger subtype whose only data is an embedded event restriction, kept in the single
 * PolicyTrigger table under its discriminator value.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.evt.EvtRestriction;

/**
 * Starts a Policy on an Evt that passes the restriction.
 */
@Entity
@DiscriminatorValue("EvtPolicyTrigger")
@XmlType(name = "EvtPolicyTrigger", namespace = "z9security.com")
public class EvtPolicyTrigger extends PolicyTrigger {
	/**
	 * Begins as an empty restriction and is non-null unless the setter passes null.
	 */
	private EvtRestriction evtRestriction = new EvtRestriction();

	@Embedded
	@XmlElement
	public EvtRestriction getEvtRestriction() { return evtRestriction; }
	public void setEvtRestriction(EvtRestriction evtRestriction) { this.evtRestriction = evtRestriction; }
}
