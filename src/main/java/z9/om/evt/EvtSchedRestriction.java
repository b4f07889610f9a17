/*
 * Holds a restriction that matches events by which Sched they reference: a set of schedules plus
 * an optional invert flag. JPA stores the set as a many-to-many association and the flag in column
 * invertScheds. For XML, each schedule is written through SchedRefAdapter and the flag as an
 * attribute. isEmpty reads both fields to decide whether the restriction has any content.
 */
package z9.om.evt;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationTransient;
import z9.om.sched.Sched;
import z9.util.NullSafe;
import z9.xml.SchedRefAdapter;

@ApiDocumentation("Restriction by Sched, as referenced by the Evt's EvtSchedRef.  Restricts events by which schedule they reference (e.g. SchedActive/SchedInactive), not by schedule time window.")
@Embeddable
@XmlType(name = "EvtSchedRestriction", namespace = "z9security.com", propOrder = {"scheds", "invert"})
public class EvtSchedRestriction {

    // Starts as an empty HashSet, but setScheds can replace it with null; isEmpty accepts that.
    private Set<Sched> scheds = new HashSet<>();

    private Boolean invert;

    public EvtSchedRestriction() {
    }

    // Copies the references into this object's own set, so later adds or removes on either set do
    // not affect the other; the Sched objects themselves are shared. src and src.getScheds() must
    // both be non-null, or addAll throws.
    public EvtSchedRestriction(@NonNull EvtSchedRestriction src) {
        this.scheds.addAll(src.getScheds());
        this.invert = src.getInvert();
    }

    @ApiDocumentation("Permitted schedules.")
    @ManyToMany
    @XmlJavaTypeAdapter(SchedRefAdapter.class)
    public Set<Sched> getScheds() {
        return scheds;
    }

    public void setScheds(Set<Sched> scheds) {
        // Keeps the caller's set by reference, so later changes to it show through here.
        this.scheds = scheds;
    }


    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertScheds")
    @XmlAttribute
    public Boolean getInvert() {
        return invert;
    }

    public void setInvert(Boolean invert) {
        this.invert = invert;
    }

    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        // Only invert equal to Boolean.TRUE stops an empty set from counting as empty. Example: no
        // schedules and invert null gives true, no schedules and invert TRUE gives false, and one
        // schedule gives false whatever the flag.
        return (this.scheds == null || this.scheds.isEmpty()) && !NullSafe.equals(this.invert, Boolean.TRUE);
    }
}
