/*
 * Holds a node's unid and name as node-prefixed columns of the owning event; both start null and
 * are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its Node, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtNodeRef", namespace = "z9security.com")
public class EvtNodeRef {
	private Integer unid;
	private String name;

	public EvtNodeRef() {
	}

	@Override
	public String toString() {
		// Renders as Node[unid - name]; an unset field shows as the word null.
		return "Node[" + unid + " - " + name + "]";
	}

	@Column(name = "nodeUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "nodeName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
