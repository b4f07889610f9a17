/*
 * JPA entity and XML type for a holiday type with a name, a tag and a colour. Name and tag are XML
 * attributes, and the colour is a child element.
 */
package z9.om.sched;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Color;
import z9.om.Named;
import z9.om.Taggable;

/**
 * A kind of holiday, shown in its colour.
 */
@Entity
@XmlType(name = "HolType", namespace = "z9security.com")
public class HolType extends BaseEntity implements Named, Taggable {
	private String name;
	private String tag;
	/**
	 * Starts as an empty Color embedded in this entity's table, so getColor() is non-null until
	 * the setter replaces it.
	 */
	private Color color = new Color();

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
	public Color getColor() { return color; }
	public void setColor(Color color) { this.color = color; }
}
