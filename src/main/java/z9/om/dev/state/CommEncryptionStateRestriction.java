/*
 * Holds a set of CommEncryptionState values and an invert flag as an embeddable JPA value bound to
 * XML, with the flag persisted in the invertCommEncryptionStates column. The implicit constructor
 * yields an empty HashSet and invert false, and the setters change either value. isEmpty reports
 * on the set alone and ignores invert.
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

@ApiDocumentation("Restriction by CommEncryptionState.")
@Embeddable
@XmlType(namespace="z9security.com", name="CommEncryptionStateRestriction", propOrder = {
    "commEncryptionStates", "invert"
})
public class CommEncryptionStateRestriction {
    
    private Set<CommEncryptionState> commEncryptionStates=new HashSet<>();
    private boolean invert=false;
    
    @ApiDocumentation("The CommEncryptionState values to restrict by.")
    @ElementCollection
    public Set<CommEncryptionState> getCommEncryptionStates() {
        return commEncryptionStates;
    }
    // Stores the caller's set without copying it, so later outside changes are visible here and
    // null is kept.
    public void setCommEncryptionStates(final Set<CommEncryptionState> commEncryptionStates) {
        this.commEncryptionStates=commEncryptionStates;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertCommEncryptionStates")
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
        // Example: an empty set with invert true still returns true, since only the set is
        // checked.
        return (commEncryptionStates==null || commEncryptionStates.isEmpty());
    }

}
