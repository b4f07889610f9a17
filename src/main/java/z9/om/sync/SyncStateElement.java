/*
 * Each element belongs to one SyncState and pairs a local object's type, unid, tag and version
 * with the remote side's tag and extra string. Elements nest through parent and children, and XML
 * output walks that tree downward only.
 */
package z9.om.sync;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.BaseEntity;

/**
 * What was last sent to a destination for one object; children record the objects linked to it.
 */
@Entity
@XmlType(name = "SyncStateElement", namespace = "z9security.com")
public class SyncStateElement extends BaseEntity {
	private SyncState syncState;
	private SyncObjType objType;
	private Integer objUnid;
	private String objTag;
	private Integer objVersion;
	private String remoteTag;
	private String remoteExtra;
	private SyncStateElement parent;
	private Set<SyncStateElement> children = new HashSet<>();

	/**
	 * Many elements share one SyncState; it is left out of XML, so an element written alone does
	 * not carry its destination.
	 */
	@ManyToOne
	@XmlTransient
	public SyncState getSyncState() { return syncState; }
	public void setSyncState(SyncState syncState) { this.syncState = syncState; }

	// By ordinal: SyncStateTracker binds it with setInteger.
	@Enumerated
	@XmlAttribute
	public SyncObjType getObjType() { return objType; }
	public void setObjType(SyncObjType objType) { this.objType = objType; }

	@XmlAttribute
	public Integer getObjUnid() { return objUnid; }
	public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }

	@XmlAttribute
	public String getObjTag() { return objTag; }
	public void setObjTag(String objTag) { this.objTag = objTag; }

	@XmlAttribute
	public Integer getObjVersion() { return objVersion; }
	public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }

	@XmlAttribute
	public String getRemoteTag() { return remoteTag; }
	public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }

	@XmlAttribute
	public String getRemoteExtra() { return remoteExtra; }
	public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }

	/**
	 * Kept out of XML so that writing the children, which are XML elements, does not lead back up
	 * the tree.
	 */
	@ManyToOne
	@XmlTransient
	public SyncStateElement getParent() { return parent; }
	public void setParent(SyncStateElement parent) { this.parent = parent; }

	/**
	 * The child's parent column owns the link (mappedBy), so a new child needs setParent as well
	 * as being added here. Removing it from this set deletes its row, and every entity operation
	 * on this element cascades to its children.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public Set<SyncStateElement> getChildren() { return children; }
	public void setChildren(Set<SyncStateElement> children) { this.children = children; }
}
