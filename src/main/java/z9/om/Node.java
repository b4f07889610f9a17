/*
 * Persists a server node as a JPA entity whose own fields are a name and a tag, both marshalled as
 * XML attributes of the Node type.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

/**
 * A server node of the system.
 */
@Entity
@XmlType(name = "Node", namespace = "z9security.com")
public class Node extends BaseEntity implements Named, Taggable {
	/**
	 * Null until set; nothing here gives a default or checks the value.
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
