/*
 * Persists an application privilege as a Priv subtype whose rows are told apart by the
 * discriminator value AppPriv. It ties the privilege to a node, a set of roles, and account and
 * partition restrictions embedded in its own row.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.AccountRestriction;
import z9.om.Node;
import z9.om.PartitionRestriction;
import z9.xml.NodeRefAdapter;

/**
 * Privilege to use the application, on a node, with its roles and the accounts and partitions it reaches.
 */
@Entity
@DiscriminatorValue("AppPriv")
@XmlType(name = "AppPriv", namespace = "z9security.com")
public class AppPriv extends Priv {
	private Node node;
	private Set<AppPrivRole> appPrivRoles = new HashSet<>();
	/**
	 * Both restrictions start non-null, so their fields can be set without creating them first.
	 */
	private AccountRestriction accountRestriction = new AccountRestriction();
	private PartitionRestriction partitionRestriction = new PartitionRestriction();

	/**
	 * Marshalled through NodeRefAdapter instead of as a nested Node.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(NodeRefAdapter.class)
	public Node getNode() { return node; }
	public void setNode(Node node) { this.node = node; }

	@ElementCollection
	@Enumerated(EnumType.STRING)
	@XmlElement
	public Set<AppPrivRole> getAppPrivRoles() { return appPrivRoles; }
	public void setAppPrivRoles(Set<AppPrivRole> appPrivRoles) { this.appPrivRoles = appPrivRoles; }

	@Embedded
	@XmlElement
	public AccountRestriction getAccountRestriction() { return accountRestriction; }
	public void setAccountRestriction(AccountRestriction accountRestriction) { this.accountRestriction = accountRestriction; }

	@Embedded
	@XmlElement
	public PartitionRestriction getPartitionRestriction() { return partitionRestriction; }
	public void setPartitionRestriction(PartitionRestriction partitionRestriction) { this.partitionRestriction = partitionRestriction; }
}
