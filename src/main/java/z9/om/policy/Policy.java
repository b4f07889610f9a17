/*
 * JPA entity and XML type for a policy. Its scalar settings are XML attributes, account and node
 * are written as references through adapters, and it holds an embedded device restriction plus
 * owned lists of triggers and assertions. Triggers and assertions are polymorphic: each subclass
 * is stored in its base's single table under a discriminator value, so either list may mix
 * subtypes. Saving or deleting a policy cascades to both lists.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Node;
import z9.om.Taggable;
import z9.om.dev.GeneralDevRestriction;
import z9.xml.AccountRefAdapter;
import z9.xml.NodeRefAdapter;

/**
 * A rule: when a trigger starts it, its assertions apply to the devices of its restriction.
 */
@Entity
@XmlType(name = "Policy", namespace = "z9security.com")
public class Policy extends BaseEntity implements Named, Taggable, AccountLinked {
	private String name;
	private String tag;
	private Account account;
	private Node node;
	/**
	 * A Boolean object, so null is distinct from false, and nothing here sets a default.
	 */
	private Boolean enabled;
	/**
	 * evalOrder and policyPriority are nullable Integers; SerializableTemporaryPolicy carries the
	 * same pair.
	 */
	private Integer evalOrder;
	private Integer policyPriority;
	/**
	 * Nullable, and a null value writes no XML attribute.
	 */
	private Date expires;
	/**
	 * Starts as an empty restriction and is stored in the policy's own table columns.
	 */
	private GeneralDevRestriction executeOnDevRestriction = new GeneralDevRestriction();
	private List<PolicyTrigger> startTriggers = new ArrayList<>();
	private List<PolicyAssertion> assertions = new ArrayList<>();

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	@Override
	public String getTag() { return tag; }
	@Override
	public void setTag(String tag) { this.tag = tag; }

	@ManyToOne
	@XmlJavaTypeAdapter(AccountRefAdapter.class)
	@Override
	public Account getAccount() { return account; }
	@Override
	public void setAccount(Account account) { this.account = account; }

	@ManyToOne
	@XmlJavaTypeAdapter(NodeRefAdapter.class)
	public Node getNode() { return node; }
	public void setNode(Node node) { this.node = node; }

	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	@XmlAttribute
	public Integer getEvalOrder() { return evalOrder; }
	public void setEvalOrder(Integer evalOrder) { this.evalOrder = evalOrder; }

	@XmlAttribute
	public Integer getPolicyPriority() { return policyPriority; }
	public void setPolicyPriority(Integer policyPriority) { this.policyPriority = policyPriority; }

	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }

	@Embedded
	@XmlElement
	public GeneralDevRestriction getExecuteOnDevRestriction() { return executeOnDevRestriction; }
	public void setExecuteOnDevRestriction(GeneralDevRestriction executeOnDevRestriction) { this.executeOnDevRestriction = executeOnDevRestriction; }

	/**
	 * Owned children: cascade ALL saves and deletes them together with the policy, and
	 * orphanRemoval deletes a trigger's row once the trigger is removed from this list.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public List<PolicyTrigger> getStartTriggers() { return startTriggers; }
	public void setStartTriggers(List<PolicyTrigger> startTriggers) { this.startTriggers = startTriggers; }

	/**
	 * Owned the same way as startTriggers, so an assertion removed from this list is deleted from
	 * the database.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public List<PolicyAssertion> getAssertions() { return assertions; }
	public void setAssertions(List<PolicyAssertion> assertions) { this.assertions = assertions; }
}
