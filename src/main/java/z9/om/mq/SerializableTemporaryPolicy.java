/*
 * Flattens a temporary device-state policy into an XML message. The scalar settings (name,
 * ordering, priority, expiry, account, device, aspect and property) become attributes, and only
 * the assertion is written as a nested element. Account and device travel as plain unids rather
 * than entity references, so the receiving side has to resolve them. The constructor copies its
 * ten arguments field by field with no checks.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

import javax.persistence.Embedded;

import z9.om.dev.state.DevAspect;
import z9.om.policy.DevAspectStatePolicyAssertion;

/**
 * A temporary policy asserting the state of one aspect property of one device, sent to the task
 * running the policy driver. The assertion's device expression is rebuilt there from devUnid.
 */
@XmlRootElement(name = "SerializableTemporaryPolicy", namespace = "z9security.com")
@XmlType(name = "SerializableTemporaryPolicy", namespace = "z9security.com")
public class SerializableTemporaryPolicy {
	private String name;
	/**
	 * evalOrder and policyPriority mirror the like-named Integer fields of Policy, and either may
	 * be null.
	 */
	private Integer evalOrder;
	private Integer policyPriority;
	/**
	 * JAXB writes a Date attribute as xsd:dateTime text, and a null value leaves the attribute
	 * out.
	 */
	private Date expires;
	/**
	 * Unid of the owning account, standing in for the Account reference that Policy holds.
	 */
	private Integer accountUnid;
	private Integer devUnid;
	/**
	 * Kept apart from the assertion's own devAspect, and nothing here makes the two agree.
	 */
	private DevAspect devAspect;
	private String devAspectStateProperty;
	/**
	 * The only nested element; all its fields, including its own devAspect and device expression,
	 * are written inside it.
	 */
	private DevAspectStatePolicyAssertion assertion;
	private String logPrefix;

	public SerializableTemporaryPolicy() {
	}

	public SerializableTemporaryPolicy(String name, Integer evalOrder, Integer policyPriority, Date expires, Integer accountUnid, Integer devUnid, DevAspect devAspect, String devAspectStateProperty, DevAspectStatePolicyAssertion assertion, String logPrefix) {
		this.name = name;
		this.evalOrder = evalOrder;
		this.policyPriority = policyPriority;
		this.expires = expires;
		this.accountUnid = accountUnid;
		this.devUnid = devUnid;
		this.devAspect = devAspect;
		this.devAspectStateProperty = devAspectStateProperty;
		this.assertion = assertion;
		this.logPrefix = logPrefix;
	}

	@XmlAttribute
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	public Integer getEvalOrder() { return evalOrder; }
	public void setEvalOrder(Integer evalOrder) { this.evalOrder = evalOrder; }

	@XmlAttribute
	public Integer getPolicyPriority() { return policyPriority; }
	public void setPolicyPriority(Integer policyPriority) { this.policyPriority = policyPriority; }

	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }

	@XmlAttribute
	public Integer getAccountUnid() { return accountUnid; }
	public void setAccountUnid(Integer accountUnid) { this.accountUnid = accountUnid; }

	@XmlAttribute
	public Integer getDevUnid() { return devUnid; }
	public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }

	@XmlAttribute
	public DevAspect getDevAspect() { return devAspect; }
	public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }

	@XmlAttribute
	public String getDevAspectStateProperty() { return devAspectStateProperty; }
	public void setDevAspectStateProperty(String devAspectStateProperty) { this.devAspectStateProperty = devAspectStateProperty; }

	@XmlElement
	@Embedded
	public DevAspectStatePolicyAssertion getAssertion() { return assertion; }
	public void setAssertion(DevAspectStatePolicyAssertion assertion) { this.assertion = assertion; }

	@XmlAttribute
	public String getLogPrefix() { return logPrefix; }
	public void setLogPrefix(String logPrefix) { this.logPrefix = logPrefix; }
}
