/*
 * Pairs a set of ZoneType values with an invert flag as an embeddable JPA value that is also bound
 * to XML, with invert written as an attribute and persisted in the invertZoneTypes column. The set
 * is filled by the constructors or replaced through setZoneTypes. isEmpty treats the restriction
 * as absent only when no zone types are held and invert is false.
 */
package z9.om.dev;

import edu.umd.cs.findbugs.annotations.NonNull;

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

@ApiDocumentation("Restriction by ZoneType.")
@SerializationConditional(exclude = "NO_INTRUSION")
@Embeddable
@XmlType(namespace="z9security.com", name="ZoneTypeRestriction", propOrder = {
    "zoneTypes", "invert"
})
public class ZoneTypeRestriction {
    
    // Begins as an empty HashSet, which the varargs constructors add to; the set-taking
    // constructor and setZoneTypes swap in the caller's set, which may be null.
    private Set<ZoneType> zoneTypes=new HashSet<>();
    private boolean invert=false;
    
    public ZoneTypeRestriction() {
        // nothing to do
    }
    
    public ZoneTypeRestriction(final Set<ZoneType> zoneTypes, final boolean invert) {
        this.zoneTypes=zoneTypes;
        this.invert=invert;
    }
    
    public ZoneTypeRestriction(final boolean invert, final ZoneType... zoneTypes) {
        this.invert=invert;
        for (ZoneType u: zoneTypes) {
            this.zoneTypes.add(u);
        }
    }
    
    public ZoneTypeRestriction(final ZoneType... zoneTypes) {
        for (ZoneType u: zoneTypes) {
            this.zoneTypes.add(u);
        }
    }
    
    // Builds a new set holding the same ZoneType values, so later edits to either restriction's
    // set stay separate; a null source set yields an empty one.
    public ZoneTypeRestriction(final @NonNull ZoneTypeRestriction src) {
        if (src.getZoneTypes()!=null) {
            zoneTypes.addAll(src.getZoneTypes());
        }
        invert=src.getInvert();
    }

    @ApiDocumentation("Restrict to these ZoneType values.")
    @ElementCollection
    public Set<ZoneType> getZoneTypes() {
        return zoneTypes;
    }
    
    public void setZoneTypes(final Set<ZoneType> v) {
        zoneTypes=v;
    }
    
    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertZoneTypes")
    @Convert(converter=NullSafeBooleanConverter.class)
    @XmlAttribute
    public boolean getInvert() {
        return invert;
    }
    
    public void setInvert(final boolean v) {
        invert=v;
    }
    
    /***
     * True if there are no zone types and the restriction is not inverted
     */
    @Transient
    @XmlTransient
    @SerializationTransient
    public boolean isEmpty() {
        // Example: no zone types with invert true returns false because of the !invert term, while
        // no zone types with invert false returns true.
        return (zoneTypes==null || zoneTypes.isEmpty()) && !invert;
    }
    
}
