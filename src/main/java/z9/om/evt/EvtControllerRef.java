/*
 * Holds a controller's unid and name as controller-prefixed columns of the owning event; both
 * start null and are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its Controller, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtControllerRef", namespace = "z9security.com")
public class EvtControllerRef {
	private Integer unid;
	private String name;

	public EvtControllerRef() {
	}

	@Override
	public String toString() {
		// Renders as Controller[unid - name]; an unset field shows as the word null.
		return "Controller[" + unid + " - " + name + "]";
	}

	@Column(name = "controllerUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "controllerName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
