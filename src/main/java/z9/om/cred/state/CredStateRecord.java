/*
 * Gives a Cred its own state row by pairing it with an embedded CredState. It is the cred-side
 * twin of CredHolderStateRecord.
 */
package z9.om.cred.state;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.cred.Cred;
import z9.xml.CredRefAdapter;

/**
 * The state of a Cred.
 */
@Entity
@XmlType(name = "CredStateRecord", namespace = "z9security.com")
public class CredStateRecord extends BaseEntity {
	private Cred cred;
	/**
	 * Starts as a fresh CredState so the getter is non-null on new records; replacing it through
	 * the setter, including with null, is allowed.
	 */
	private CredState credState = new CredState();

	/**
	 * The cred is written to XML as a reference through CredRefAdapter, so the owner survives
	 * serialization.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(CredRefAdapter.class)
	public Cred getCred() { return cred; }
	public void setCred(Cred cred) { this.cred = cred; }

	@Embedded
	@XmlElement
	public CredState getCredState() { return credState; }
	public void setCredState(CredState credState) { this.credState = credState; }
}
