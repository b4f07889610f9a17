/*
 * Pairs a set of ArmingReadyState values with an invert flag as an embeddable JPA value bound to
 * XML, with the flag kept in the invertArmingReadyStates column. No constructor is declared, so
 * instances start with an empty set and invert false and are filled through the setters. isEmpty
 * checks the set alone and ignores invert.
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

@ApiDocumentation("Restriction by ArmingReadyState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(namespace="z9security.com", name="ArmingReadyStateRestriction", propOrder = {
    "armingReadyStates", "invert"
})
public class ArmingReadyStateRestriction {
    // setArmingReadyStates stores the given set itself, which may be null or shared with the
    // caller.
    private Set<ArmingReadyState> armingReadyStates=new HashSet<>();
    private boolean invert=false;

    @ApiDocumentation("Restrict to the given arming ready states.")
    @ElementCollection
    public Set<ArmingReadyState> getArmingReadyStates() {
        return armingReadyStates;
    }
    
    public void setArmingReadyStates(final Set<ArmingReadyState> v) {
        armingReadyStates=v;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertArmingReadyStates")
    @Convert(converter=NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }
    
    public void setInvert(final boolean v) {
        invert=v;
    }
    
    /***
     * True if there is no restriction for a given state
     */
    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        // Example: an empty set with invert true returns true here, and a set holding one state
        // returns false whatever invert is.
        return (armingReadyStates==null || armingReadyStates.isEmpty());
    }
    
}
