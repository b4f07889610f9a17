/*
 * Holds a credential holder's unid and name as credHolder-prefixed columns of the owning event;
 * both start null and are filled only through the setters.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * An Evt's reference to its CredHolder, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtCredHolderRef", namespace = "z9security.com")
public class EvtCredHolderRef {
	private Integer unid;
	private String name;

	public EvtCredHolderRef() {
	}

	@Override
	public String toString() {
		// Renders as CredHolder[unid - name]; an unset field shows as the word null.
		return "CredHolder[" + unid + " - " + name + "]";
	}

	@Column(name = "credHolderUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "credHolderName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
