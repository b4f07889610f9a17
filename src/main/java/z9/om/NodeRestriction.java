/*
 * Embeddable restriction to a set of nodes, joined many-to-many and written to XML through
 * NodeRefAdapter; it is empty when the node set is null or has no entries.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import z9.meta.annotations.SerializationConditional;
import z9.meta.annotations.SerializationTransient;
import z9.xml.NodeRefAdapter;

@SerializationConditional(exclude="NO_REGISTRATION")
@Embeddable
@XmlType(
  name = "NodeRestriction", namespace = "z9security.com",
  propOrder = "nodes"
)
public class NodeRestriction
{
  private Set<Node>  nodes;

  public NodeRestriction()
  {
    nodes = new HashSet<>();
  }

  @ManyToMany
  @XmlJavaTypeAdapter(NodeRefAdapter.class)
  public Set<Node> getNodes()
  {
    return nodes;
  }

  public void setNodes(Set<Node> nodes)
  {
    this.nodes = nodes;
  }

  /**
   * This is marked transient for JPA, JAXB and the serialization annotation, so it is computed on
   * each call and never stored or written as a property.
   */
  @Transient
  @XmlTransient
  @SerializationTransient
  public boolean isEmpty()
  {
    return this.nodes == null || this.nodes.isEmpty();
  }

}

// end of class NodeRestriction
