/*
 * Holds a set of MaskingState values and an invert flag as a JPA embeddable mapped to XML; varargs
 * constructors build it in code and isEmpty says whether any value is set.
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
import z9.om.util.NullSafeBooleanConverter;

@ApiDocumentation("Restriction by MaskingState.")
@Embeddable
@XmlType(name = "MaskingStateRestriction", namespace = "z9security.com", propOrder = {
	"maskingStates",
	"invert"
})
public class MaskingStateRestriction
{
	private Set<MaskingState> maskingStates = new HashSet<>();
	private boolean invert = false;

	// Kept for JPA and JAXB, which need a no-argument constructor.
	public MaskingStateRestriction()
	{
	}
	
	public MaskingStateRestriction(MaskingState... states)
	{
		// Adds each given state; a repeated state appears once in the set, and calling with no
		// states yields an empty restriction.
		for(MaskingState s : states) maskingStates.add(s);
		invert = false;
	}

	// Like the varargs constructor above but takes invert from the caller; for example, passing
	// true with one state gives a one-element set with invert true.
	public MaskingStateRestriction(boolean invert, MaskingState... states)
	{
		for(MaskingState s : states) maskingStates.add(s);
		this.invert = invert;
	}


	@ApiDocumentation("Set of MaskingState values to restrict by.")
	@ElementCollection
	public Set<MaskingState> getMaskingStates()
	{
		return maskingStates;
	}

	public void setMaskingStates(Set<MaskingState> maskingStates)
	{
		this.maskingStates = maskingStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertMaskingStates")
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
		// Null and empty sets report empty, independent of invert.
		return ((maskingStates == null) || maskingStates.isEmpty());
	}
}
