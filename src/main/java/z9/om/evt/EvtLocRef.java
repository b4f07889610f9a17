/*
 * Holds a location's unid and name as loc-prefixed columns of the owning event; both start null
 * and are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its Loc, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtLocRef", namespace = "z9security.com")
public class EvtLocRef {
	private Integer unid;
	private String name;

	public EvtLocRef() {
	}

	@Override
	public String toString() {
		// Renders as Loc[unid - name]; an unset field shows as the word null.
		return "Loc[" + unid + " - " + name + "]";
	}

	@Column(name = "locUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "locName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
