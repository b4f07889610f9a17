/*
 * Holds a restriction over EvtSeverity values: a set of severities, an invert flag stored through
 * NullSafeBooleanConverter, and a nullable emptyIsNone flag that decides how an empty set is read.
 * isEmpty and isNone split the empty-set case between them on emptyIsNone. Both return false
 * whenever the set has members, and at most one of them is true for any state.
 */
package z9.om.evt;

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

@ApiDocumentation("Restriction by EvtSeverity.")
@SerializationConditional(exclude = "NO_DATA_UNUSED")
@Embeddable
@XmlType(name = "EvtSeverityRestriction", namespace = "z9security.com", propOrder = {"evtSeverities", "invert", "emptyIsNone"})
public class EvtSeverityRestriction {
    // Starts empty; setEvtSeverities may replace it with null, which isEmpty and isNone treat the
    // same as an empty set.
    private Set<EvtSeverity> evtSeverities = new HashSet<EvtSeverity>();
    // Primitive, so it cannot be null here; a fresh instance is not inverted.
    private boolean invert = false;

    // Stays null unless set; only Boolean.TRUE moves the empty-set case from isEmpty to isNone,
    // while null and false behave alike.
    private Boolean emptyIsNone;

    @ApiDocumentation("Restrict to the specified EvtSeverity values.")
    @ElementCollection
    public Set<EvtSeverity> getEvtSeverities() {
        return evtSeverities;
    }

    public void setEvtSeverities(Set<EvtSeverity> evtSeverities) {
        // Keeps the caller's set by reference, so later changes to it show through here.
        this.evtSeverities = evtSeverities;
    }

    @ApiDocumentation("If true, restrict to all values except those specified.")
    @Column(name = "invertEvtSeverities")
    @Convert(converter = NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @ApiDocumentation("If true (or null), empty is treated as no restriction.  If false, empty is treated as restricting all values.")
    @Column(name = "emptyIsNoneEvtSeverities")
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
        // Example: no severities with emptyIsNone null or false gives true; no severities with
        // emptyIsNone TRUE gives false, because isNone takes that case; any severity present gives
        // false.
        return (this.evtSeverities == null || this.evtSeverities.isEmpty()) && !NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }

    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isNone() {
        // Mirrors isEmpty with the flag test reversed, so an empty or null set is reported by
        // exactly one of the two methods.
        return (this.evtSeverities == null || this.evtSeverities.isEmpty()) && NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }
}
