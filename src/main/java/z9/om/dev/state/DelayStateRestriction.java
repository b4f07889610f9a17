/*
 * Carries a set of DelayState values with an invert flag, embedded in an owning entity and mapped
 * to XML; the class-level serialization annotation names the same NO_INTRUSION exclusion as
 * SecurityStateRestriction.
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

@ApiDocumentation("Restriction by DelayState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(name = "DelayStateRestriction", namespace = "z9security.com", propOrder = {
	"delayStates",
	"invert"
})
public class DelayStateRestriction
{
	// Initialized empty, since no constructor fills it.
	private Set<DelayState> delayStates = new HashSet<>();
	private boolean invert = false;


	@ApiDocumentation("The set of DelayState values to restrict by.")
	@ElementCollection
	public Set<DelayState> getDelayStates()
	{
		// Callers get the live set, so adding values through it changes this restriction directly.
		return delayStates;
	}

	public void setDelayStates(Set<DelayState> delayStates)
	{
		this.delayStates = delayStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertDelayStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// The converter named on the column maps the stored value to this primitive, and the
		// column name invertDelayStates is unique to this type.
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
		// A null or empty set makes the restriction empty regardless of invert.
		return ((delayStates == null) || delayStates.isEmpty());
	}
}
