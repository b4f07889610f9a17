/*
 * Persists one link from a CredHolder to a Priv, with an optional expiry date, as its own row. It
 * is the holder-side twin of CredPrivBinding, and CredHolder owns it through its privBindings
 * list.
 */
package z9.om.credholder;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.cred.priv.Priv;
import z9.xml.PrivRefAdapter;

/**
 * Binds a privilege to a CredHolder, optionally until it expires.
 */
@Entity
@XmlType(name = "CredHolderPrivBinding", namespace = "z9security.com")
public class CredHolderPrivBinding extends BaseEntity {
	private CredHolder credHolder;
	private Priv priv;
	private Date expires;

	/**
	 * This is the owning side of CredHolder.privBindings, so this reference alone decides the
	 * stored foreign key. It is XmlTransient, so after reading from XML it is null until each
	 * binding is pointed back at its holder.
	 */
	@ManyToOne
	@XmlTransient
	public CredHolder getCredHolder() { return credHolder; }
	public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

	/**
	 * The priv goes to XML as a reference through PrivRefAdapter.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(PrivRefAdapter.class)
	public Priv getPriv() { return priv; }
	public void setPriv(Priv priv) { this.priv = priv; }

	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }
}
