/*
 * Copies an Account's unid and name, plus the unids of its parent and grandparent when they exist,
 * into account-prefixed columns of the owning event, which then keeps the values held at
 * construction.
 */
package z9.om.evt;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.Account;

/**
 * An Evt's reference to its Account, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtAccountRef", namespace = "z9security.com")
public class EvtAccountRef {
	private Integer unid;
	private String name;
	private Integer parentUnid;
	private Integer grandparentUnid;

	public EvtAccountRef() {
	}

	/**
	 * Walks at most two levels up: an account with no parent leaves both parentUnid and
	 * grandparentUnid null, and one with a parent but no grandparent leaves only grandparentUnid
	 * null.
	 */
	public EvtAccountRef(@NonNull Account o) {
		this.unid = o.getUnid();
		this.name = o.getName();
		if (o.getParent() != null) {
			this.parentUnid = o.getParent().getUnid();
			if (o.getParent().getParent() != null) {
				this.grandparentUnid = o.getParent().getParent().getUnid();
			}
		}
	}

	@Override
	public String toString() {
		// Shows only unid and name, for example Account[7 - Main]; the ancestor unids are left
		// out.
		return "Account[" + unid + " - " + name + "]";
	}

	@Column(name = "accountUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "accountName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Column(name = "accountParentUnid")
	@XmlAttribute
	public Integer getParentUnid() { return parentUnid; }
	public void setParentUnid(Integer parentUnid) { this.parentUnid = parentUnid; }

	@Column(name = "accountGrandparentUnid")
	@XmlAttribute
	public Integer getGrandparentUnid() { return grandparentUnid; }
	public void setGrandparentUnid(Integer grandparentUnid) { this.grandparentUnid = grandparentUnid; }
}
