/*
 * Stores a set of CommState values and an invert flag as a JPA embeddable that is also mapped to
 * XML; isEmpty reports whether any value is present, and nothing in the class applies the
 * restriction itself.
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

@ApiDocumentation("Restriction by CommState.")
@Embeddable
@XmlType(name = "CommStateRestriction", namespace = "z9security.com", propOrder = {
	"commStates",
	"invert"
})
public class CommStateRestriction
{
	private Set<CommState> commStates = new HashSet<>();
	private boolean invert = false;

	public CommStateRestriction()
	{
	}

	// Seeds the set with one value and leaves invert false; NonNull is only a static-analysis
	// marker, so a null argument would still be added to the HashSet.
	public CommStateRestriction(@NonNull CommState commState)
	{
		this.commStates.add(commState);
	}


	@ApiDocumentation("The CommState values to restrict by.")
	@ElementCollection
	public Set<CommState> getCommStates()
	{
		return commStates;
	}

	public void setCommStates(Set<CommState> commStates)
	{
		this.commStates = commStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertCommStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// Stored under the column invertCommStates, so it stays apart from other invert columns
		// when several restrictions are embedded in one owning table.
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
		// Null and empty sets both count as empty, and invert is ignored, so an inverted
		// restriction with no values is still empty.
		return ((commStates == null) || commStates.isEmpty());
	}
}
