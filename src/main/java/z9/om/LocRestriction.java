/*
 * Embeddable restriction to a set of locations, persisted as a many-to-many join and written to
 * XML as references through LocRefAdapter. Per its API documentation, the nonRecursive flag
 * decides whether child locations are included, and null counts as false. isEmpty looks only at
 * locs, so nonRecursive never affects it.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationConditional;
import z9.meta.annotations.SerializationTransient;
import z9.om.loc.Loc;
import z9.xml.LocRefAdapter;

/**
 * Restrict to one or more Loc values (recursively, unless option turned off).
 */
@ApiDocumentation("Restriction by Loc (location).")
@SerializationConditional(exclude="NO_DATA_MULTIFLOW")
@Embeddable
@XmlType(
  name = "LocRestriction", namespace = "z9security.com",
  propOrder = { "locs", "nonRecursive" }
)
public class LocRestriction
{
  private Set<Loc> locs;
  private Boolean  nonRecursive;

  // locs starts as an empty set, so a new restriction is empty and can be added to directly;
  // nonRecursive starts null.
  public LocRestriction()
  {
    this.locs = new HashSet<>();
  }

  @ApiDocumentation("Restrict to thes Loc (location) values.")
  @ManyToMany
  @XmlJavaTypeAdapter(LocRefAdapter.class)
  public Set<Loc> getLocs()
  {
    return locs;
  }


  public void setLocs(Set<Loc> locs)
  {
    this.locs = locs;
  }

  @ApiDocumentation("If true, does not include child locations.  If null or false, recursively includes child locations.")
  @XmlAttribute
  public Boolean getNonRecursive()
  {
    return nonRecursive;
  }


  public void setNonRecursive(Boolean nonRecursive)
  {
    this.nonRecursive = nonRecursive;
  }

  @Transient
  @XmlTransient
  @SerializationTransient
  public boolean isEmpty()
  {
    // Null and empty sets both count as empty, so a restriction whose locs were set to null
    // behaves here like a new one.
    return locs == null || locs.isEmpty();
  }

}

// end of class LocRestriction
