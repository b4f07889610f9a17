/*
 * Embeddable filter over DevMod values: a set of allowed values plus an invert flag, both stored
 * in the embedding entity's table with the set as an element collection. isEmpty tells callers
 * when the restriction constrains nothing. The rule for matching a device against it lies outside
 * this class.
 */
package z9.om.dev;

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
 * Embeddable restriction by DevMod values; empty means no restriction unless inverted.
 */
@ApiDocumentation("Restriction by DevMod.")
@Embeddable
@XmlType(name = "DevModRestriction", namespace = "z9security.com")
public class DevModRestriction {
	private Set<DevMod> devMods = new HashSet<>();
	/**
	 * Primitive, so a new restriction is not inverted.
	 */
	private boolean invert;

	public DevModRestriction() {
	}

	/**
	 * Copies the arguments into the set, so duplicates collapse, and calling with no arguments
	 * gives an empty set. Passing a null array throws NullPointerException from Arrays.asList.
	 */
	public DevModRestriction(final DevMod... devMods) {
		this.devMods.addAll(Arrays.asList(devMods));
	}

	@ApiDocumentation("Restrict to these DevMod values.")
	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<DevMod> getDevMods() { return devMods; }
	/**
	 * Accepts null, which isEmpty treats like an empty set, but getDevMods then returns null.
	 */
	public void setDevMods(final Set<DevMod> v) { devMods = v; }

	/**
	 * A distinct column name keeps this flag from colliding with the other restriction classes'
	 * invert columns when several are embedded in one entity.
	 */
	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDevMods")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert() { return invert; }
	public void setInvert(final boolean v) { invert = v; }

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// An inverted empty set still counts as a restriction. For example, {} with invert false
		// is empty, {} with invert true is not, and {any mod} with invert false is not. It is
		// marked transient for JPA, XML and serialization, so it is never stored.
		return (devMods == null || devMods.isEmpty()) && !invert;
	}
}
