/*
 * Holds a device's unid and name in the devUnid and devName columns of the owning event, either
 * set one by one or copied from a Dev.
 */
package z9.om.evt;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.dev.Dev;

/**
 * An Evt's reference to its Dev, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtDevRef", namespace = "z9security.com")
public class EvtDevRef {
	private Integer unid;
	private String name;

	public EvtDevRef() {
	}

	/**
	 * Copies only unid and name at construction, so later changes to the Dev do not reach this
	 * reference.
	 */
	public EvtDevRef(@NonNull Dev o) {
		this.unid = o.getUnid();
		this.name = o.getName();
	}

	@Override
	public String toString() {
		// Renders as Dev[unid - name]; an unset field shows as the word null.
		return "Dev[" + unid + " - " + name + "]";
	}

	@Column(name = "devUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "devName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
