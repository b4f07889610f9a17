/*
 * Persistent entity identifying one synchronisation destination by a type and an id string.
 */
package z9.om.sync;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.BaseEntity;

/**
 * What has been synchronised to one destination; its SyncStateElements refer to it.
 */
@Entity
@XmlType(name = "SyncState", namespace = "z9security.com")
public class SyncState extends BaseEntity {
	private SyncDestinationType destinationType;
	private String destinationId;

	/**
	 * Stored by constant name rather than ordinal, so reordering SyncDestinationType leaves
	 * existing rows readable, but renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public SyncDestinationType getDestinationType() { return destinationType; }
	public void setDestinationType(SyncDestinationType destinationType) { this.destinationType = destinationType; }

	@XmlAttribute
	public String getDestinationId() { return destinationId; }
	public void setDestinationId(String destinationId) { this.destinationId = destinationId; }
}
