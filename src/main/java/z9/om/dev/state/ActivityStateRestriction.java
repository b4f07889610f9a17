/*
 * Wraps a set of ActivityState values and an invert flag as an embeddable JPA value with an XML
 * binding, with the flag stored in the invertActivityStates column through
 * NullSafeBooleanConverter. The varargs constructors add the given states to the initially empty
 * HashSet. isEmpty looks only at the set, so an inverted restriction with no states is still
 * reported empty.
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

@ApiDocumentation("Restriction by ActivityState.")
@Embeddable
@XmlType(namespace = "z9security.com", name = "ActivityStateRestriction", propOrder = {
        "activityStates", "invert"
})
public class ActivityStateRestriction {

    // Replaced wholesale by setActivityStates, so it can become null; isEmpty allows for that.
    private Set<ActivityState> activityStates = new HashSet<>();
    private boolean invert = false;

    public ActivityStateRestriction() {
        // nothing to do
    }

    public ActivityStateRestriction(final ActivityState... states) {
        for (ActivityState s : states) {
            activityStates.add(s);
        }
        invert = false;
    }

    // Duplicate states passed in collapse to one entry in the set; passing none leaves the set
    // empty while invert still takes the given value.
    public ActivityStateRestriction(final boolean invert, final ActivityState... states) {
        for (ActivityState s : states) {
            activityStates.add(s);
        }
        this.invert = invert;
    }

    @ApiDocumentation("Restrict to the given activity states.")
    @ElementCollection
    public Set<ActivityState> getActivityStates() {
        return activityStates;
    }

    public void setActivityStates(final Set<ActivityState> v) {
        activityStates = v;
    }

    @ApiDocumentation("If true, invert the restriction.")
    @Column(name = "invertActivityStates")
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
        return (activityStates == null || activityStates.isEmpty());
    }

}
