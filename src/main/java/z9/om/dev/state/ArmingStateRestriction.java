/*
 * Holds a set of ArmingState values and an invert flag as an embeddable JPA value with an XML
 * binding, with the flag persisted in the invertArmingStates column. With no declared
 * constructors, an instance begins with an empty HashSet and invert false, and both are changed
 * only through the setters. isEmpty treats a null or empty set as no restriction, whatever invert
 * holds.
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

@ApiDocumentation("Restriction by ArmingState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(namespace="z9security.com", name="ArmingStateRestriction", propOrder = {
    "armingStates", "invert"
})
public class ArmingStateRestriction {
    private Set<ArmingState> armingStates=new HashSet<>();
    private boolean invert=false;
    
    @ApiDocumentation("Restrict to the given arming states.")
    @ElementCollection
    public Set<ArmingState> getArmingStates() {
        return armingStates;
    }
    
    // Stores the caller's set without copying it, so a null argument makes getArmingStates return
    // null.
    public void setArmingStates(final Set<ArmingState> states) {
        this.armingStates=states;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertArmingStates")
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
        // The null check matters because setArmingStates can store null.
        return (armingStates==null || armingStates.isEmpty());
    }

}
