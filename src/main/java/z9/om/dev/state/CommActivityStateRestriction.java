/*
 * Pairs a set of CommActivityState values with an invert flag as an embeddable JPA value bound to
 * XML, with the flag persisted in the invertCommActivityStates column. Instances start from the
 * implicit constructor with an empty HashSet and invert false, and are set up through the setters.
 * isEmpty considers only the set.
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

@ApiDocumentation("Restriction by CommActivityState.")
@Embeddable
@XmlType(namespace="z9security.com", name="CommActivityStateRestriction", propOrder = {
    "commActivityStates", "invert"
})
public class CommActivityStateRestriction {
    private Set<CommActivityState> commActivityStates=new HashSet<>();
    private boolean invert=false;
    
    @ApiDocumentation("The CommActivityState values to restrict by.")
    @ElementCollection
    public Set<CommActivityState> getCommActivityStates() {
        return commActivityStates;
    }
    // Takes the caller's set object itself, so the stored set can be null or shared with other
    // code.
    public void setCommActivityStates(final Set<CommActivityState> commActivityStates) {
        this.commActivityStates=commActivityStates;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertCommActivityStates")
    @Convert(converter=NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }
    
    public void setInvert(final boolean invert) {
        this.invert=invert;
    }
    
    /***
     * True if there is no restriction for a given state
     */
    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        // Because invert is not consulted, an inverted restriction with no states still returns
        // true.
        return (commActivityStates==null || commActivityStates.isEmpty());
    }

}
