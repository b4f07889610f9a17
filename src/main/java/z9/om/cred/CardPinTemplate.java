/*
 * Embeds a cred template's PIN length bounds in the owning entity's table.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

/**
 * PIN rules of a CredTemplate.
 */
@Embeddable
@XmlType(name = "CardPinTemplate", namespace = "z9security.com")
public class CardPinTemplate {
	/**
	 * Boxed, so either bound may be null, meaning it is not set.
	 */
	private Integer minPinLength;
	private Integer maxPinLength;

	@XmlAttribute
	public Integer getMinPinLength() { return minPinLength; }
	public void setMinPinLength(Integer minPinLength) { this.minPinLength = minPinLength; }

	@XmlAttribute
	public Integer getMaxPinLength() { return maxPinLength; }
	public void setMaxPinLength(Integer maxPinLength) { this.maxPinLength = maxPinLength; }
}
