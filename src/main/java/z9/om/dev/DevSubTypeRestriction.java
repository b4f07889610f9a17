/*
 * Embeddable filter over DevSubType values: a set of allowed sub-types plus an invert flag, both
 * stored in the embedding entity's table with the set as an element collection. isEmpty reports
 * when no sub-type constraint is in force. It mirrors the other device restriction classes, using
 * its own column name for the flag.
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
 * Embeddable restriction by DevSubType values; empty means no restriction unless inverted.
 */
@ApiDocumentation("Restriction by DevSubType.")
@Embeddable
@XmlType(name = "DevSubTypeRestriction", namespace = "z9security.com")
public class DevSubTypeRestriction {
	private Set<DevSubType> devSubTypes = new HashSet<>();
	/**
	 * Primitive, so it defaults to false and can never be null in memory.
	 */
	private boolean invert;

	public DevSubTypeRestriction() {
	}

	/**
	 * Copies the varargs into the set, dropping duplicates. No arguments gives an empty set; a
	 * null array fails in Arrays.asList.
	 */
	public DevSubTypeRestriction(final DevSubType... devSubTypes) {
		this.devSubTypes.addAll(Arrays.asList(devSubTypes));
	}

	@ApiDocumentation("Restrict to these DevSubType values.")
	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<DevSubType> getDevSubTypes() { return devSubTypes; }
	/**
	 * A null set is allowed here; isEmpty handles it, but getDevSubTypes will then return null to
	 * callers.
	 */
	public void setDevSubTypes(final Set<DevSubType> v) { devSubTypes = v; }

	/**
	 * Named invertDevSubTypes so it cannot clash with the invert columns of sibling restrictions
	 * embedded in the same table.
	 */
	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDevSubTypes")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert() { return invert; }
	public void setInvert(final boolean v) { invert = v; }

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// True only when there are no sub-types and no inversion. For example, {} with false gives
		// true, {} with true gives false, and {IO_CONTROLLER_SUB} with false gives false. It is
		// transient everywhere, so it is never persisted or serialized.
		return (devSubTypes == null || devSubTypes.isEmpty()) && !invert;
	}
}
