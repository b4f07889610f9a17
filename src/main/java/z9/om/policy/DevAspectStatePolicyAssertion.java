/*
 * Policy assertion subtype naming one device aspect and the device expression it applies to. Its
 * rows share the PolicyAssertion table and are told apart by the discriminator value.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.state.DevAspect;
import z9.om.policy.expression.DevExpression;

/**
 * Asserts the state of an aspect of the devices of its expression.
 */
@Entity
@DiscriminatorValue("DevAspectStatePolicyAssertion")
@XmlType(name = "DevAspectStatePolicyAssertion", namespace = "z9security.com")
public class DevAspectStatePolicyAssertion extends PolicyAssertion {
	private DevAspect devAspect;
	/**
	 * Starts as an empty expression, so getDevExpression() is non-null until replaced. Its device
	 * link is stored in this table's own columns.
	 */
	private DevExpression devExpression = new DevExpression();

	/**
	 * Stored by constant name, so renaming a DevAspect constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevAspect getDevAspect() { return devAspect; }
	public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }

	@Embedded
	@XmlElement
	public DevExpression getDevExpression() { return devExpression; }
	public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
}
