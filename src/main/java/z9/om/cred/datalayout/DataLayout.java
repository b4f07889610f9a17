/*
 * Persists a named, tagged layout of card data as a JPA entity, with name and tag marshalled as
 * XML attributes and no other fields of its own.
 */
package z9.om.cred.datalayout;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;

/**
 * Layout of the data on a card.
 */
@Entity
@XmlType(name = "DataLayout", namespace = "z9security.com")
public class DataLayout extends BaseEntity implements Named, Taggable {
	/**
	 * Both fields stay null until set.
	 */
	private String name;
	private String tag;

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
}
