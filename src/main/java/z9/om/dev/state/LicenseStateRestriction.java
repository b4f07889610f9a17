/*
 * Bundles a set of LicenseState values with an invert flag as a JPA embeddable that also maps to
 * XML; its serialization annotation names a NO_LICENSE exclusion, and isEmpty reports whether any
 * value is present.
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

@ApiDocumentation("Restriction by LicenseState.")
@SerializationConditional(exclude = "NO_LICENSE")
@Embeddable
@XmlType(name = "LicenseStateRestriction", namespace = "z9security.com", propOrder = {
	"licenseStates",
	"invert"
})
public class LicenseStateRestriction
{
	// Starts empty; the class has only the implicit constructor.
	private Set<LicenseState> licenseStates = new HashSet<>();
	private boolean invert = false;


	@ApiDocumentation("The set of LicenseState values to restrict by.")
	@ElementCollection
	public Set<LicenseState> getLicenseStates()
	{
		return licenseStates;
	}

	public void setLicenseStates(Set<LicenseState> licenseStates)
	{
		// Stores the caller's set itself, so later changes to it show up here; null is allowed and
		// reads as empty.
		this.licenseStates = licenseStates;
	}

	//---------------------------------------------------------------------

	@ApiDocumentation("If true, invert the restriction.")
	@Column(name = "invertLicenseStates")
	@Convert(converter = NullSafeBooleanConverter.class)
	@XmlAttribute
	public boolean getInvert()
	{
		// Column name invertLicenseStates keeps this flag distinct from other embedded invert
		// columns in a shared table.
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
		// invert plays no part; only a null or empty set counts as empty.
		return ((licenseStates == null) || licenseStates.isEmpty());
	}
}
