/*
 * Represents a MaintenanceState restriction as an embeddable value: a set of states plus an invert
 * flag, persisted with the owning entity, bound to XML, and tagged with a NO_MAINTENANCE
 * serialization exclusion.
 */
package z9.om.dev.state;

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
import z9.meta.annotations.SerializationConditional;
import z9.meta.annotations.SerializationTransient;
import z9.om.util.NullSafeBooleanConverter;

@ApiDocumentation("Restriction by MaintenanceState.")
@SerializationConditional(exclude = "NO_MAINTENANCE")
@Embeddable
@XmlType(name = "MaintenanceStateRestriction", namespace = "z9security.com", propOrder = {
	"maintenanceStates",
	"invert"
})
public class MaintenanceStateRestriction
{
	// A HashSet, so duplicates collapse and iteration order, including the order values are
	// written out, is not fixed.
	private Set<MaintenanceState> maintenanceStates = new HashSet<>();
	// Defaults to false; only the setter changes it.
	private boolean invert = false;


	@ApiDocumentation("Set of MaintenanceState values to restrict by.")
	@ElementCollection
	public Set<MaintenanceState> getMaintenanceStates()
	{
		return maintenanceStates;
	}

	public void setMaintenanceStates(Set<MaintenanceState> maintenanceStates)
	{
		// Assigns the reference directly; a null set is accepted.
		this.maintenanceStates = maintenanceStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertMaintenanceStates")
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
		// Null or empty means empty; with invert set and no states the restriction is still empty.
		return ((maintenanceStates == null) || maintenanceStates.isEmpty());
	}
}
