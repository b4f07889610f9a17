/*
 * Mapped superclass, not an entity itself, giving subclasses a generated integer id, a uuid string
 * and a JPA version column, all as XML attributes. PropertyMeta.isEntityClass therefore finds
 * @Entity only on subclasses.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Common part of the persisted objects: the unid (generated id), uuid and optimistic-locking version.
 */
@MappedSuperclass
@XmlType(name = "BaseEntity", namespace = "z9security.com")
public abstract class BaseEntity implements IntUnique, Uuidable, Versioned {
	private String uuid;
	private Integer version;

	private Integer unid;

	/**
	 * Generated by the persistence provider, so null until the object is first persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@XmlAttribute
	@Override
	public Integer getUnid() { return unid; }
	@Override
	public void setUnid(Integer unid) { this.unid = unid; }

	@XmlAttribute
	@Override
	public String getUuid() { return uuid; }
	@Override
	public void setUuid(String uuid) { this.uuid = uuid; }

	/**
	 * Maintained by JPA for optimistic locking: incremented on update, and an update carrying a
	 * stale value fails.
	 */
	@XmlAttribute
	@Version
	@Override
	public Integer getVersion() { return version; }
	@Override
	public void setVersion(Integer version) { this.version = version; }
}
