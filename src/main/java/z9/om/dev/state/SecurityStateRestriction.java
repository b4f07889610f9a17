/*
 * Keeps a set of SecurityState values and an invert flag as a JPA embeddable mapped to XML; like
 * DelayStateRestriction it carries the NO_INTRUSION serialization exclusion, and isEmpty reports
 * whether any value is set.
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

@ApiDocumentation("Restriction by SecurityState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(name = "SecurityStateRestriction", namespace = "z9security.com", propOrder = {
	"securityStates",
	"invert"
})
public class SecurityStateRestriction
{
	// Starts empty because only the implicit constructor exists.
	private Set<SecurityState> securityStates = new HashSet<>();
	private boolean invert = false;


	@ApiDocumentation("Set of SecurityState values to restrict by.")
	@ElementCollection
	public Set<SecurityState> getSecurityStates()
	{
		// The element collection is handed out live, not copied.
		return securityStates;
	}

	public void setSecurityStates(Set<SecurityState> securityStates)
	{
		this.securityStates = securityStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertSecurityStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// Persisted as invertSecurityStates, which keeps it separate from the invert columns of
		// other embedded restrictions.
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
		// True when the set is null or has no elements; invert does not affect it.
		return ((securityStates == null) || securityStates.isEmpty());
	}
}
