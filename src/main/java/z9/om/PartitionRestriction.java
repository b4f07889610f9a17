/*
 * Embeddable restriction to a set of permitted partitions, persisted as a many-to-many join and
 * written to XML through PartitionRefAdapter. It counts as empty when the set is null or has no
 * entries.
 */
package z9.om;

import edu.umd.cs.findbugs.annotations.NonNull;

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
import z9.xml.PartitionRefAdapter;

@ApiDocumentation("Restriction by Partition.")
@SerializationConditional(exclude="NO_DATA_UNUSED")
@Embeddable
@XmlType(
  name = "PartitionRestriction", namespace = "z9security.com",
  propOrder = "partitions"
)
public class PartitionRestriction
{
  private Set<Partition>  partitions;

  public PartitionRestriction()
  {
    this.partitions = new HashSet<>();
  }


  /**
   * Copy constructor.
   * @param src the original
   */
  public PartitionRestriction(@NonNull final PartitionRestriction src)
  {
    // Copies into a fresh set so the copy and the source can change independently;
    // src.getPartitions() must be non-null.
    this.partitions = new HashSet<>();
    this.partitions.addAll(src.getPartitions());
  }

  @ApiDocumentation("Permitted partitions.")
  @ManyToMany
  @XmlJavaTypeAdapter(PartitionRefAdapter.class)
  public Set<Partition> getPartitions()
  {
    return partitions;
  }

  public void setPartitions(Set<Partition> partitions)
  {
    this.partitions = partitions;
  }
  
  /**
   * Derived, not stored: the annotations on this getter keep it out of JPA, JAXB and
   * serialization.
   */
  @Transient
  @XmlTransient
  @SerializationTransient
  public boolean isEmpty()
  {
    return partitions == null || partitions.isEmpty();
  }
  
}

// end of class PartitionRestriction
