/*
 * Holds a set of EvtCode values and an invert flag that together restrict events by code; the set
 * is stored as an element collection and the flag in the invertEvtCodes column. isEmpty reports
 * whether the restriction is unset and is kept out of the database, XML and other serialization.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationTransient;
import z9.om.util.NullSafeBooleanConverter;

/**
 * Embeddable restriction by EvtCode values; empty means no restriction unless inverted.
 */
@ApiDocumentation("Restriction by EvtCode.")
@Embeddable
@XmlType(name = "EvtCodeRestriction", namespace = "z9security.com")
public class EvtCodeRestriction {
	private Set<EvtCode> evtCodes = new HashSet<>();
	private boolean invert;

	public EvtCodeRestriction() {
	}

	/**
	 * Adds every given code to the set already created; duplicate codes collapse into one, and
	 * calling it with no arguments leaves the set empty.
	 */
	public EvtCodeRestriction(final EvtCode... evtCodes) {
		this.evtCodes.addAll(Arrays.asList(evtCodes));
	}

	@ApiDocumentation("Restrict to these EvtCode values.")
	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<EvtCode> getEvtCodes() { return evtCodes; }
	public void setEvtCodes(final Set<EvtCode> v) { evtCodes = v; }

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertEvtCodes")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert() { return invert; }
	public void setInvert(final boolean v) { invert = v; }

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// A null or empty set counts as empty only while invert is false; for example, no codes
		// with invert true returns false, so an inverted empty restriction is not treated as
		// unset.
		return (evtCodes == null || evtCodes.isEmpty()) && !invert;
	}
}
