/*
 * JPA entity and XML type for a user's notification queue: a name attribute plus an embedded owner
 * reference that holds the owner's username.
 */
package z9.om.notification;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;

/**
 * The queue of notifications of one user.
 */
@Entity
@XmlType(name = "NotificationQueue", namespace = "z9security.com")
public class NotificationQueue extends BaseEntity implements Named {
	private String name;
	/**
	 * Starts as an empty ref, so getOwnerCred() is non-null unless the setter passes null. Its
	 * username may still be null, which is why NotificationsTupleMqMsg checks both.
	 */
	private NotificationQueueCredRef ownerCred = new NotificationQueueCredRef();

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@Embedded
	@XmlElement
	public NotificationQueueCredRef getOwnerCred() { return ownerCred; }
	public void setOwnerCred(NotificationQueueCredRef ownerCred) { this.ownerCred = ownerCred; }
}
