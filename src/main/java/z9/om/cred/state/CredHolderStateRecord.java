/*
 * Gives a CredHolder its own state row by pairing the holder with an embedded CredState. The area
 * and in-area columns come from CredState and are stored in this entity's table.
 */
package z9.om.cred.state;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.credholder.CredHolder;
import z9.xml.CredHolderRefAdapter;

/**
 * The state of a CredHolder.
 */
@Entity
@XmlType(name = "CredHolderStateRecord", namespace = "z9security.com")
public class CredHolderStateRecord extends BaseEntity {
	private CredHolder credHolder;
	/**
	 * Created here so a new record's getter never returns null; both inner fields start null.
	 */
	private CredState credHolderState = new CredState();

	/**
	 * Unlike the owner in a priv binding, the holder is kept in XML as a reference through
	 * CredHolderRefAdapter, so a record read from XML still names its holder.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(CredHolderRefAdapter.class)
	public CredHolder getCredHolder() { return credHolder; }
	public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

	@Embedded
	@XmlElement
	public CredState getCredHolderState() { return credHolderState; }
	public void setCredHolderState(CredState credHolderState) { this.credHolderState = credHolderState; }
}
