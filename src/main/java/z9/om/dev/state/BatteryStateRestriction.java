/*
 * Keeps a set of BatteryState values and an invert flag as an embeddable JPA value with an XML
 * binding, with the flag persisted in the invertBatteryStates column via NullSafeBooleanConverter.
 * The varargs constructor seeds the set and leaves invert false, so setInvert is needed to invert
 * the restriction. isEmpty depends only on the set.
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

@ApiDocumentation("Restriction by BatteryState.")
@Embeddable
@XmlType(namespace = "z9security.com", name = "BatteryStateRestriction", propOrder = {
        "batteryStates", "invert"
})
public class BatteryStateRestriction {

    private Set<BatteryState> batteryStates = new HashSet<>();
    private boolean invert = false;

    public BatteryStateRestriction() {
        // nothing to do
    }

    // Adds each given state to the initially empty HashSet; a repeated state appears once, and no
    // arguments leave the set empty.
    public BatteryStateRestriction(final BatteryState... batteryStates) {
        for (BatteryState s : batteryStates) {
            this.batteryStates.add(s);
        }
    }

    @ApiDocumentation("Restrict to the given battery states.")
    @ElementCollection
    public Set<BatteryState> getBatteryStates() {
        return batteryStates;
    }

    // Replaces the set with the caller's own object, which may be null, in which case isEmpty
    // returns true.
    public void setBatteryStates(final Set<BatteryState> v) {
        batteryStates = v;
    }

    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertBatteryStates")
    @Convert(converter = NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }

    public void setInvert(final boolean v) {
        invert = v;
    }

    /***
     * True if there is no restriction for a given state
     */
    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        return (batteryStates == null || batteryStates.isEmpty());
    }

}
