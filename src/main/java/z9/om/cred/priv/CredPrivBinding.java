/*
 * Persists one link from a Cred to a Priv as its own row, with an optional expiry date. Both ends
 * are many-to-one, so one cred can hold many bindings and one priv can be bound many times.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.cred.Cred;
import z9.xml.PrivRefAdapter;

/**
 * Binds a privilege to a Cred, optionally until it expires.
 */
@Entity
@XmlType(name = "CredPrivBinding", namespace = "z9security.com")
public class CredPrivBinding extends BaseEntity {
	private Cred cred;
	private Priv priv;
	private Date expires;

	/**
	 * Marked XmlTransient, so a binding written to XML carries no cred, and one read back from XML
	 * has a null cred until the caller sets it.
	 */
	@ManyToOne
	@XmlTransient
	public Cred getCred() { return cred; }
	public void setCred(Cred cred) { this.cred = cred; }

	/**
	 * The priv is written as a reference through PrivRefAdapter rather than as a nested Priv.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(PrivRefAdapter.class)
	public Priv getPriv() { return priv; }
	public void setPriv(Priv priv) { this.priv = priv; }

	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }
}
