/*
 * Persistent entity holding just a name and a tag, each a nullable string written as an XML
 * attribute and reached through the Named and Taggable interfaces. Anything else it stores is
 * inherited from BaseEntity.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;

/**
 * Supervision (line monitoring) settings for device inputs.
 */
@Entity
@XmlType(name = "Supervision", namespace = "z9security.com")
public class Supervision extends BaseEntity implements Named, Taggable {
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
