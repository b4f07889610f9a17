/*
 * Holds a credential's unid, name and username as cred-prefixed columns of the owning event; all
 * three start null and are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its Cred, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtCredRef", namespace = "z9security.com")
public class EvtCredRef {
	private Integer unid;
	private String name;
	private String username;

	public EvtCredRef() {
	}

	@Override
	public String toString() {
		// Leaves out the username, for example Cred[3 - Front] for unid 3 and name Front.
		return "Cred[" + unid + " - " + name + "]";
	}

	@Column(name = "credUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "credName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Column(name = "credUsername")
	@XmlAttribute
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
}
