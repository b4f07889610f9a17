/*
 * JPA entity and JAXB type for a tenant, with name and tag as XML attributes. The parent is a
 * many-to-one link to another Account and is written to XML through AccountRefAdapter. Because the
 * relation declares no cascade, PropertyMeta classifies parent as a REF.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.xml.AccountRefAdapter;

/**
 * A tenant; accounts form a tree through their parent.
 */
@Entity
@XmlType(name = "Account", namespace = "z9security.com")
public class Account extends BaseEntity implements Named, Taggable {
	private String name;
	private String tag;
	private Account parent;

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
	public Account getParent() { return parent; }
	public void setParent(Account parent) { this.parent = parent; }
}
