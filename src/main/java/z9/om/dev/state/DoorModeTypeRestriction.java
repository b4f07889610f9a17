/*
 * Embeds a set of DoorModeType values, taken from the dev.types package, together with an invert
 * flag for JPA storage and XML binding; isEmpty reports whether the set has any value.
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
import z9.meta.annotations.SerializationTransient;
import z9.om.dev.types.DoorModeType;
import z9.om.util.NullSafeBooleanConverter;

@ApiDocumentation("Restriction by DoorModeType.")
@Embeddable
@XmlType(name = "DoorModeTypeRestriction", namespace = "z9security.com", propOrder = {
	"doorModeTypes",
	"invert"
})
public class DoorModeTypeRestriction
{
	private Set<DoorModeType> doorModeTypes = new HashSet<>();
	private boolean invert = false;


	// As an element collection the values are persisted in their own collection table rather than
	// the owner's columns, and the returned set is the live one.
	@ApiDocumentation("The set of DoorModeType values to restrict by.")
	@ElementCollection
	public Set<DoorModeType> getDoorModeTypes()
	{
		return doorModeTypes;
	}

	public void setDoorModeTypes(Set<DoorModeType> doorModeTypes)
	{
		// No copy is made and null is accepted.
		this.doorModeTypes = doorModeTypes;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDoorModeTypes")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// Stored in the column invertDoorModeTypes, distinct from the other restrictions' invert
		// columns.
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
		// True for null or empty, whatever invert holds.
		return ((doorModeTypes == null) || doorModeTypes.isEmpty());
	}
}
