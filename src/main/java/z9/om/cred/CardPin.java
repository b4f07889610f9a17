/*
 * Embeds a cred's card number and PIN in the owning entity's table rather than a table of its own.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

import javax.persistence.Embeddable;

/**
 * Card number and PIN of a Cred.
 */
@Embeddable
@XmlType(name = "CardPin", namespace = "z9security.com")
public class CardPin {
	/**
	 * BigInteger, so card numbers too large for a long still fit.
	 */
	private BigInteger credNum;
	private String pin;

	@XmlAttribute
	public BigInteger getCredNum() { return credNum; }
	public void setCredNum(BigInteger credNum) { this.credNum = credNum; }

	@XmlAttribute
	public String getPin() { return pin; }
	public void setPin(String pin) { this.pin = pin; }
}
