/*
 * Persists a template that creds are made from as a JPA entity: a name and tag, plus allowed
 * privilege types and PIN length rules embedded in the template's own table.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.cred.priv.PrivTypes;

/**
 * Template a Cred is made from.
 */
@Entity
@XmlType(name = "CredTemplate", namespace = "z9security.com")
public class CredTemplate extends BaseEntity implements Named, Taggable {
	private String name;
	private String tag;
	/**
	 * Both embedded objects start non-null, so their fields can be set without creating them; Cred
	 * holds its own allowedPrivTypes, and nothing in this class copies these into it.
	 */
	private PrivTypes allowedPrivTypes = new PrivTypes();
	private CardPinTemplate cardPinTemplate = new CardPinTemplate();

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

	@Embedded
	@XmlElement
	public PrivTypes getAllowedPrivTypes() { return allowedPrivTypes; }
	public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) { this.allowedPrivTypes = allowedPrivTypes; }

	@Embedded
	@XmlElement
	public CardPinTemplate getCardPinTemplate() { return cardPinTemplate; }
	public void setCardPinTemplate(CardPinTemplate cardPinTemplate) { this.cardPinTemplate = cardPinTemplate; }
}
