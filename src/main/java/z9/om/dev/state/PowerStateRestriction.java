/*
 * Stores a set of PowerState values and an invert flag as a JPA embeddable mapped to XML, with one
 * convenience constructor for a single state and isEmpty to check for values.
 */
package z9.om.dev.state;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationTransient;
import z9.om.util.NullSafeBooleanConverter;

@ApiDocumentation("Restriction by PowerState.")
@Embeddable
@XmlType(name = "PowerStateRestriction", namespace = "z9security.com", propOrder = {
	"powerStates",
	"invert"
})
public class PowerStateRestriction
{
	private Set<PowerState> powerStates = new HashSet<>();
	private boolean invert = false;

	public PowerStateRestriction()
	{
	}

	// Adds the single state and keeps invert false; the NonNull annotation does no run-time check,
	// and the HashSet would accept a null.
	public PowerStateRestriction(@NonNull PowerState powerState)
	{
		this.powerStates.add(powerState);
	}


	@ApiDocumentation("Set of PowerState values to restrict by.")
	@ElementCollection
	public Set<PowerState> getPowerStates()
	{
		// The returned set is live; edits through it change this restriction.
		return powerStates;
	}

	public void setPowerStates(Set<PowerState> powerStates)
	{
		// Stored without copying; null is allowed and isEmpty treats it as empty.
		this.powerStates = powerStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertPowerStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		return invert;
	}

	public void setInvert(boolean invert)
	{
		this.invert = invert;
	}

	//---------------------------------------------------------------------

	@Transient
	@XmlTransient
	@SerializationTransient
	public boolean isEmpty()
	{
		// Reports empty for a null or empty set; invert is not consulted, so an inverted
		// restriction without states is still empty.
		return ((powerStates == null) || powerStates.isEmpty());
	}
}
