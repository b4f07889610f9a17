/*
 * Holds a restriction over IncidentState values, in the same shape as the event restrictions: a
 * state set, a non-null invert flag stored through NullSafeBooleanConverter, and a nullable
 * emptyIsNone flag. The constructors take a ready set or varargs states. isEmpty and isNone
 * classify an empty or null set by whether emptyIsNone is TRUE, and both are false when any state
 * is listed.
 */
package z9.om.incident;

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
import z9.util.NullSafe;

@ApiDocumentation("Restriction by IncidentState.")
@SerializationConditional(exclude = "NO_INCIDENT")
@Embeddable
@XmlType(name = "IncidentStateRestriction", namespace = "z9security.com", propOrder = {"incidentStates", "invert", "emptyIsNone"})
public class IncidentStateRestriction {

    // Begins as an empty HashSet so varargs constructors can fill it; the set constructor and
    // setter can replace it with any set or null.
    private Set<IncidentState> incidentStates = new HashSet<IncidentState>();
    
    // Primitive boolean, so a default instance is never inverted and the value is never null.
    private boolean invert = false;

    // Null by default; null and false give the same results in isEmpty and isNone, and only TRUE
    // differs.
    private Boolean emptyIsNone;

    public IncidentStateRestriction() {
    }
    
    public IncidentStateRestriction(
            Set<IncidentState> incidentStates,
            boolean invert
            ){

        // The given set is kept by reference, not copied, so later changes by the caller alter
        // this restriction too.
        this.incidentStates = incidentStates;
        this.invert = invert;
    }
    
    public IncidentStateRestriction(
            boolean invert,
            IncidentState ... incidentStates){
        
        this.invert = invert;
        
        // Duplicates in the arguments collapse in the HashSet; an empty argument list leaves the
        // set empty, and a null array throws NullPointerException.
        for(IncidentState c : incidentStates)
            this.incidentStates.add(c);
    }

    // Equivalent to the boolean-first constructor with invert false.
    public IncidentStateRestriction(
            IncidentState ... incidentStates){
        
        for(IncidentState c : incidentStates)
            this.incidentStates.add(c);
    }

    @ApiDocumentation("Restrict to these IncidentState values.")
    @ElementCollection
    public Set<IncidentState> getIncidentStates() {
        return incidentStates;
    }

    public void setIncidentStates(Set<IncidentState> incidentStates) {
        // Stores the set by reference; null is allowed and reads as empty in isEmpty and isNone.
        this.incidentStates = incidentStates;
    }

    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertIncidentStates")
    @Convert(converter = NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @Column(name = "emptyIsNoneIncidentStates")
    @XmlAttribute
    public Boolean getEmptyIsNone() {
        return emptyIsNone;
    }

    public void setEmptyIsNone(Boolean emptyIsNone) {
        this.emptyIsNone = emptyIsNone;
    }

    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        // Example: states empty with emptyIsNone null gives true; states empty with emptyIsNone
        // TRUE gives false; states {one value} gives false.
        return (this.incidentStates == null || this.incidentStates.isEmpty()) && !NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }

    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isNone() {
        // Same emptiness test as isEmpty with the flag check reversed, so exactly one of the two
        // is true for an empty or null set.
        return (this.incidentStates == null || this.incidentStates.isEmpty()) && NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }
}
