/*
 * Embeddable filter over DevType values: a set of device types plus an invert flag, stored in the
 * embedding entity's table with the set as an element collection. isEmpty reports whether the
 * filter constrains anything. How a device is matched against it is decided elsewhere.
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
 * Embeddable restriction by DevType values; empty means no restriction unless inverted.
 */
@ApiDocumentation("Restriction by DevType.")
@Embeddable
@XmlType(name = "DevTypeRestriction", namespace = "z9security.com")
public class DevTypeRestriction {
	private Set<DevType> devTypes = new HashSet<>();
	/**
	 * Primitive boolean, defaulting to false for new restrictions.
	 */
	private boolean invert;

	public DevTypeRestriction() {
	}

	/**
	 * Copies the given types into the set, so passing DOOR twice stores it once. An empty call
	 * gives an empty set; a null array throws in Arrays.asList.
	 */
	public DevTypeRestriction(final DevType... devTypes) {
		this.devTypes.addAll(Arrays.asList(devTypes));
	}

	@ApiDocumentation("Restrict to these DevType values.")
	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<DevType> getDevTypes() { return devTypes; }
	/**
	 * Can install null, which isEmpty treats as empty while getDevTypes returns null.
	 */
	public void setDevTypes(final Set<DevType> v) { devTypes = v; }

	/**
	 * This column name differs from the other restrictions' invert columns, so they can share one
	 * table.
	 */
	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDevTypes")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert() { return invert; }
	public void setInvert(final boolean v) { invert = v; }

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty() {
		// Empty only when the set is missing or empty and invert is false. For example, {} with
		// false gives true, {} with true gives false, and {DOOR, CAMERA} with false gives false.
		// Marked transient, so it is computed each time and never stored.
		return (devTypes == null || devTypes.isEmpty()) && !invert;
	}
}
