/*
 * Holds a partition's unid and name as partition-prefixed columns of the owning event; both start
 * null and are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its Partition, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtPartitionRef", namespace = "z9security.com")
public class EvtPartitionRef {
	private Integer unid;
	private String name;

	public EvtPartitionRef() {
	}

	@Override
	public String toString() {
		// Renders as Partition[unid - name]; an unset field shows as the word null.
		return "Partition[" + unid + " - " + name + "]";
	}

	@Column(name = "partitionUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "partitionName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
