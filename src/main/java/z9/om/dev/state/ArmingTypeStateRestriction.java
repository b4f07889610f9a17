/*
 * Combines a set of ArmingTypeState values with an invert flag as an embeddable JPA value that is
 * also marshalled to XML, with the flag stored in the invertArmingTypeStates column. Instances
 * come from the implicit no-argument constructor with an empty set and invert false, and are
 * configured through the setters. isEmpty looks only at whether the set is null or empty.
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

@ApiDocumentation("Restriction by ArmingTypeState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(namespace="z9security.com", name="ArmingTypeStateRestriction", propOrder = {
    "armingTypeStates", "invert"
})
public class ArmingTypeStateRestriction {
    private Set<ArmingTypeState> armingTypeStates=new HashSet<>();
    private boolean invert=false;
    
    @ApiDocumentation("Restrict to the given arming type states.")
    @ElementCollection
    public Set<ArmingTypeState> getArmingTypeStates() {
        return armingTypeStates;
    }
    
    // Keeps the given set itself, so changes the caller makes afterwards show up here, and null is
    // accepted.
    public void setArmingTypeStates(final Set<ArmingTypeState> armingTypeStates) {
        this.armingTypeStates=armingTypeStates;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertArmingTypeStates")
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
        // invert plays no part here: an inverted restriction with no states still returns true.
        return (armingTypeStates==null || armingTypeStates.isEmpty());
    }

}
