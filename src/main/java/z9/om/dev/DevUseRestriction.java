/*
 * Embeddable filter over DevUse values: a set of uses plus an invert flag, stored in the embedding
 * entity's table with the set as an element collection. isEmpty tells callers when no use-based
 * constraint applies. It has the same shape as the DevType, DevSubType and DevMod restrictions.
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
 * Embeddable restriction by DevUse values; empty means no restriction unless inverted.
 */
@ApiDocumentation("Restriction by DevUse.")
@Embeddable
@XmlType(name = "DevUseRestriction", namespace = "z9security.com")
public class DevUseRestriction {
	private Set<DevUse> devUses = new HashSet<>();
	/**
	 * Primitive, so an unset restriction is not inverted.
	 */
	private boolean invert;

	public DevUseRestriction() {
	}

	/**
	 * The varargs are copied into the set, collapsing duplicates. A null array makes Arrays.asList
	 * throw NullPointerException.
	 */
	public DevUseRestriction(final DevUse... devUses) {
		this.devUses.addAll(Arrays.asList(devUses));
	}

	@ApiDocumentation("Restrict to these DevUse values.")
	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<DevUse> getDevUses() { return devUses; }
	/**
	 * Null is accepted; isEmpty tolerates it, but getDevUses then returns null.
	 */
	public void setDevUses(final Set<DevUse> v) { devUses = v; }

	/**
	 * Its own column name keeps it apart from sibling restrictions' invert columns in a shared
	 * table.
	 */
	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDevUses")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert() { return invert; }
	public void setInvert(final boolean v) { invert = v; }

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// A restriction is empty only with no uses and no inversion. For example, {} with false
		// gives true, {} with true gives false, and {DOOR_EXIT} with false gives false. It is
		// transient for JPA, XML and serialization alike.
		return (devUses == null || devUses.isEmpty()) && !invert;
	}
}
