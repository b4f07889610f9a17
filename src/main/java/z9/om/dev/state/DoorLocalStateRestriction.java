/*
 * Holds a set of DoorLocalState values and an invert flag as a JPA embeddable mapped to XML, with
 * varargs constructors for building one in code and isEmpty to tell whether any value is set.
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

@ApiDocumentation("Restriction by DoorLocalState.")
@SerializationConditional(exclude = "NO_DATA_DOOR_LOCAL_STATE")
@Embeddable
@XmlType(name = "DoorLocalStateRestriction", namespace = "z9security.com", propOrder = {
	"doorLocalStates",
	"invert"
})
public class DoorLocalStateRestriction
{
	private Set<DoorLocalState> doorLocalStates = new HashSet<>();
	private boolean invert = false;


	// Needed by JPA and JAXB, which create the object before filling its properties.
	public DoorLocalStateRestriction()
	{
	}

	public DoorLocalStateRestriction(DoorLocalState... states)
	{
		// Each state goes into a set, so a state passed twice is stored once; no arguments give an
		// empty restriction, while passing a null array itself throws in the loop.
		for(DoorLocalState s : states) doorLocalStates.add(s);
		invert = false;
	}

	public DoorLocalStateRestriction(boolean invert, DoorLocalState... states)
	{
		// Same filling as above, then the invert flag comes from the caller instead of defaulting
		// to false.
		for(DoorLocalState s : states) doorLocalStates.add(s);
		this.invert = invert;
	}


	@ApiDocumentation("The set of DoorLocalState values to restrict by.")
	@ElementCollection
	public Set<DoorLocalState> getDoorLocalStates()
	{
		return doorLocalStates;
	}

	public void setDoorLocalStates(Set<DoorLocalState> doorLocalStates)
	{
		this.doorLocalStates = doorLocalStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDoorLocalStates")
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
		// Null and empty both report empty; invert does not change the answer.
		return ((doorLocalStates == null) || doorLocalStates.isEmpty());
	}
}
