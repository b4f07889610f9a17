/*
 * Holds a set of BypassState values and an invert flag as an embeddable JPA value bound to XML,
 * with the flag kept in the invertBypassStates column. The implicit constructor gives an empty set
 * and invert false, and the setters replace either value. isEmpty returns true for a null or empty
 * set regardless of invert.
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

@ApiDocumentation("Restriction by BypassState.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(namespace="z9security.com", name="BypassStateRestriction", propOrder = {
    "bypassStates", "invert"
})
public class BypassStateRestriction {
    private Set<BypassState> bypassStates=new HashSet<>();
    private boolean invert=false;
    
    @ElementCollection
    public Set<BypassState> getBypassStates() {
        return bypassStates;
    }
    
    // Stores the passed set directly rather than copying it, so null is kept as is.
    public void setBypassStates(final Set<BypassState> bypassStates) {
        this.bypassStates=bypassStates;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertBypassStates")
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
        // Example: a set holding one state with invert true returns false, while an empty set with
        // invert true returns true.
        return (bypassStates==null || bypassStates.isEmpty());
    }
    
}
