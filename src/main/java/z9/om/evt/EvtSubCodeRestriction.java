/*
 * Holds a restriction over EvtSubCode values: a set of sub-codes, an invert flag stored through
 * NullSafeBooleanConverter, and a nullable emptyIsNone flag. The constructors either adopt an
 * existing set or fill the initial HashSet from varargs. isEmpty and isNone divide the empty-set
 * case on whether emptyIsNone is exactly TRUE. Both return false once any code is present.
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
import z9.meta.annotations.SerializationTransient;
import z9.om.util.NullSafeBooleanConverter;
import z9.util.NullSafe;

@ApiDocumentation("Restriction by EvtSubCode.")
@Embeddable
@XmlType(name = "EvtSubCodeRestriction", namespace = "z9security.com", propOrder = {"evtSubCodes", "invert", "emptyIsNone"})
public class EvtSubCodeRestriction {
    // Initialised so the varargs constructors can add to it directly; the set-taking constructor
    // and setEvtSubCodes may swap in another set or null.
    private Set<EvtSubCode> evtSubCodes = new HashSet<EvtSubCode>();

    private boolean invert = false;

    private Boolean emptyIsNone;

    public EvtSubCodeRestriction() {
    }

    // Adopts the given set by reference rather than copying it, so the caller's later changes show
    // through; a null set is stored as null.
    public EvtSubCodeRestriction(
            Set<EvtSubCode> evtSubCodes,
            boolean invert) {

        this.evtSubCodes = evtSubCodes;
        this.invert = invert;
    }

    // Adds each code to the initial HashSet, so duplicate arguments collapse to one entry and no
    // arguments leave the set empty. A null array makes the loop throw NullPointerException.
    public EvtSubCodeRestriction(
            boolean invert,
            EvtSubCode ... evtSubCodes) {

        this.invert = invert;

        for (EvtSubCode c : evtSubCodes)
            this.evtSubCodes.add(c);
    }

    // Same as the previous constructor, with invert left at its default false.
    public EvtSubCodeRestriction(
            EvtSubCode ... evtSubCodes) {

        for (EvtSubCode c : evtSubCodes)
            this.evtSubCodes.add(c);
    }

    @ApiDocumentation("Restrict to the specified EvtSubCode values.")
    @ElementCollection
    public Set<EvtSubCode> getEvtSubCodes() {
        return evtSubCodes;
    }

    public void setEvtSubCodes(Set<EvtSubCode> evtSubCodes) {
        // Stores the set by reference; null is accepted and treated as empty by isEmpty and
        // isNone.
        this.evtSubCodes = evtSubCodes;
    }

    @ApiDocumentation("If true, restrict to all values except those specified.")
    @Column(name = "invertEvtSubCodes")
    @Convert(converter = NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @ApiDocumentation("If true (or null), empty is treated as no restriction.  If false, empty is treated as restricting all values.")
    @Column(name = "emptyIsNoneEvtSubCodes")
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
        // Example: no codes with emptyIsNone null gives true; no codes with emptyIsNone TRUE gives
        // false; codes {one value} gives false regardless of either flag.
        return (this.evtSubCodes == null || this.evtSubCodes.isEmpty()) && !NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }

    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isNone() {
        // True only for a null or empty set with emptyIsNone exactly TRUE, so it never agrees with
        // isEmpty on the same state.
        return (this.evtSubCodes == null || this.evtSubCodes.isEmpty()) && NullSafe.equals(emptyIsNone, Boolean.TRUE);
    }
}
