/*
 * Copies a Policy's unid, name, uuid and tag into policy-prefixed columns of its owner, so the
 * owner keeps these values without holding the Policy itself.
 */
package z9.om.evt;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.policy.Policy;

/**
 * An Evt's reference to its Policy, by unid and name.
 */
@Embeddable
@XmlType(name = "EvtPolicyRef", namespace = "z9security.com")
public class EvtPolicyRef {
	private Integer unid;
	private String name;
	private String uuid;
	private String tag;

	public EvtPolicyRef() {
	}

	/**
	 * Copies all four values at construction; the Policy must not be null, and later changes to it
	 * do not reach this reference.
	 */
	public EvtPolicyRef(@NonNull Policy o) {
		this.unid = o.getUnid();
		this.name = o.getName();
		this.uuid = o.getUuid();
		this.tag = o.getTag();
	}

	@Override
	public String toString() {
		// Shows only unid and name, for example Policy[5 - Night]; uuid and tag are left out.
		return "Policy[" + unid + " - " + name + "]";
	}

	@Column(name = "policyUnid")
	@XmlAttribute
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	@Column(name = "policyName")
	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Column(name = "policyUuid")
	@XmlAttribute
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }

	@Column(name = "policyTag")
	@XmlAttribute
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
}
