/*
 * Mapped superclass that adds the four ChangeTracked audit fields on top of BaseEntity's id, uuid
 * and version, each exposed as an XML attribute. Nothing here fills the fields; they stay null
 * until a caller sets them.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

import javax.persistence.MappedSuperclass;

/**
 * A persisted object that records when and by whom it was created and last changed.
 */
@MappedSuperclass
@XmlType(name = "ChangeTrackedEntity", namespace = "z9security.com")
public abstract class ChangeTrackedEntity extends BaseEntity implements ChangeTracked {
	/**
	 * Date is mutable and the getters return the stored instance, so a caller that changes a
	 * returned Date changes this entity.
	 */
	private Date created;
	private String createdBy;
	private Date lastModified;
	private String lastModifiedBy;

	@XmlAttribute
	@Override
	public Date getCreated() { return created; }
	@Override
	public void setCreated(Date created) { this.created = created; }

	@XmlAttribute
	@Override
	public String getCreatedBy() { return createdBy; }
	@Override
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

	@XmlAttribute
	@Override
	public Date getLastModified() { return lastModified; }
	@Override
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }

	@XmlAttribute
	@Override
	public String getLastModifiedBy() { return lastModifiedBy; }
	@Override
	public void setLastModifiedBy(String lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }
}
