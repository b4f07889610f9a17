/*
 * Stores a location as a persisted entity with a name, a tag, a many-to-one LocType and a
 * many-to-one parent Loc, where a null parent marks a root of the tree. Name and tag are written
 * as XML attributes, while the type and parent go through LocTypeRefAdapter and LocRefAdapter
 * instead of the default mapping.
 */
package z9.om.loc;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.xml.LocRefAdapter;
import z9.xml.LocTypeRefAdapter;

/**
 * A location; locations form a tree through their parent.
 */
@Entity
@XmlType(name = "Loc", namespace = "z9security.com")
public class Loc extends BaseEntity implements Named, Taggable {
	private String name;
	private String tag;
	private LocType locType;
	private Loc parent;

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
	@XmlJavaTypeAdapter(LocTypeRefAdapter.class)
	public LocType getLocType() { return locType; }
	public void setLocType(LocType locType) { this.locType = locType; }

	/**
	 * Many locations may share one parent; in XML the parent is written through LocRefAdapter.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(LocRefAdapter.class)
	public Loc getParent() { return parent; }
	public void setParent(Loc parent) { this.parent = parent; }
}
