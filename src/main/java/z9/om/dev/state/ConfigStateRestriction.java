/*
 * Keeps a set of ConfigState values and an invert flag as a JPA embeddable bound to XML, with
 * isEmpty telling whether any value is set.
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

@ApiDocumentation("Restriction by ConfigState.")
@Embeddable
@XmlType(name = "ConfigStateRestriction", namespace = "z9security.com", propOrder = {
	"configStates",
	"invert"
})
public class ConfigStateRestriction
{
	// Only the implicit no-argument constructor exists, so instances start with this empty set and
	// are filled through the getter or setter.
	private Set<ConfigState> configStates = new HashSet<>();
	private boolean invert = false;


	@ApiDocumentation("The set of ConfigState values to restrict by.")
	@ElementCollection
	public Set<ConfigState> getConfigStates()
	{
		return configStates;
	}

	public void setConfigStates(Set<ConfigState> configStates)
	{
		// The reference is kept as given; a null set is allowed and reads as empty.
		this.configStates = configStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertConfigStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// Persisted as invertConfigStates so it stays distinct from other embedded invert columns.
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
		// Empty means null or no elements; invert is not considered.
		return ((configStates == null) || configStates.isEmpty());
	}
}
