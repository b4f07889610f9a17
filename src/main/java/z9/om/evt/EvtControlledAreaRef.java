/*
 * Holds a controlled area's unid and name as columns of the owning event; both stay null until
 * set, since no constructor copies them from an object.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its ControlledArea, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtControlledAreaRef", namespace = "z9security.com")
public class EvtControlledAreaRef {
	private Integer unid;
	private String name;

	public EvtControlledAreaRef() {
	}

	@Override
	public String toString() {
		// Renders as ControlledArea[unid - name], where an unset field shows as the word null.
		return "ControlledArea[" + unid + " - " + name + "]";
	}

	@Column(name = "controlledAreaUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "controlledAreaName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
