/*
 * Holds a set of Dev entries plus an invert flag. It is stored as an embeddable JPA value and
 * marshalled to XML, with the devs serialized through DevRefAdapter. Constructors and forDevUnids
 * fill the set either with the given Dev objects or with new Dev instances that carry only a unid,
 * copied from an EvtDevRef or an Integer. isEmpty returns true only when the set is null or empty
 * and invert is false, so an inverted restriction with no devices still counts as present.
 */
package z9.om.dev;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embeddable;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.Community;
import z9.meta.annotations.SerializationTransient;
import z9.om.evt.EvtDevRef;
import z9.om.util.NullSafeBooleanConverter;
import z9.xml.DevRefAdapter;

@ApiDocumentation("Restriction by specific Dev(s).")
@Community
@Embeddable
@XmlType(namespace="z9security.com", name="SpecificDevRestriction", propOrder = {
    "devs", "invert"
})
public class SpecificDevRestriction {
    
    // Starts as an empty HashSet so the varargs constructors and forDevUnids can add to it
    // directly; the set-taking constructors and setDevs replace it, possibly with null.
    private Set<Dev> devs=new HashSet<>();
    private boolean invert=false;
    
    public SpecificDevRestriction() {
        // nothing to do
    }
    
    // Keeps the caller's set object itself rather than a copy, so later changes made through
    // either reference are seen by both.
    public SpecificDevRestriction(Set<Dev> devs) {
        this.devs=devs;
        this.invert=false;
    }

    public SpecificDevRestriction(Set<Dev> devs, final boolean invert) {
        this.devs=devs;
        this.invert=invert;
    }
    
    public SpecificDevRestriction(final boolean invert, final Dev... devs) {
        this.invert=invert;
        for (Dev d: devs) {
            this.devs.add(d);
        }
    }
    
    public SpecificDevRestriction(final Dev... devs) {
        for (Dev d: devs) {
            this.devs.add(d);
        }
    }

    // Each EvtDevRef becomes a fresh Dev whose only populated field is the unid; with no arguments
    // the set stays empty.
    public SpecificDevRestriction(final boolean invert, final EvtDevRef... devs) {
        this.invert=invert;
        for (EvtDevRef r: devs) {
            Dev d=new Dev();
            d.setUnid(r.getUnid());
            this.devs.add(d);
        }
    }

    public SpecificDevRestriction(final EvtDevRef... devs) {
        this(false, devs);
    }
    
    // Copies the source's elements into this object's own new set, so later additions or removals
    // do not affect the source, while the Dev objects themselves are shared. A null source set
    // leaves this one empty.
    public SpecificDevRestriction(final @NonNull SpecificDevRestriction src) {
        if (src.getDevs()!=null) {
            devs.addAll(src.getDevs());
        }
        invert=src.getInvert();
    }
    
    public static SpecificDevRestriction forDevUnids(final Set<Integer> devUnids) {
        final SpecificDevRestriction result=new SpecificDevRestriction();

        result.invert=false;
        
        for (Integer i: devUnids) {
            final Dev d=new Dev();
            d.setUnid(i);
            result.devs.add(d);
        }
        
        return result;
    }

    @ApiDocumentation("Restrict to these specific devices.")
    @Community
    @ManyToMany
    @XmlJavaTypeAdapter(DevRefAdapter.class)
    public Set<Dev> getDevs() {
        return devs;
    }
    
    public void setDevs(final Set<Dev> devs) {
        this.devs=devs;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Community
    @Column(name="invertDevs")
    @Convert(converter=NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }
    
    public void setInvert(final boolean v) {
        invert=v;
    }
    
    /***
     * True if there are no devices and the restriction is not inverted
     */
    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        return (devs==null || devs.isEmpty()) && !invert;
    }
}
