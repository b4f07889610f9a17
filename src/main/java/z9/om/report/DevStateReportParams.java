/*
 * JPA entity and XML type holding the compound restriction of a device-state report, which it owns
 * one-to-one.
 */
package z9.om.report;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

import z9.om.BaseEntity;
import z9.om.dev.state.CompoundDevStateRestriction;

/**
 * Parameters of a device state report.
 */
@Entity
@XmlType(name = "DevStateReportParams", namespace = "z9security.com")
public class DevStateReportParams extends BaseEntity {
	private CompoundDevStateRestriction compoundDevStateRestriction;

	/**
	 * This is the inverse side: the devStateReportParams property of CompoundDevStateRestriction
	 * holds the key, so that back-reference must be set for the link to be saved. Removing the
	 * restriction here, or deleting these params, cascades to the restriction.
	 */
	@OneToOne(mappedBy = "devStateReportParams", cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public CompoundDevStateRestriction getCompoundDevStateRestriction() { return compoundDevStateRestriction; }
	public void setCompoundDevStateRestriction(CompoundDevStateRestriction compoundDevStateRestriction) { this.compoundDevStateRestriction = compoundDevStateRestriction; }
}
