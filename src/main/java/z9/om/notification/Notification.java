/*
 * JPA entity and XML type for one notification, linked to the NotificationQueue it belongs to. Its
 * type, subject, body and flags are written as XML attributes, and the queue is written through
 * NotificationQueueRefAdapter.
 */
package z9.om.notification;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.ChangeTrackedEntity;
import z9.xml.NotificationQueueRefAdapter;

/**
 * A message to a user, in the user's queue.
 */
@Entity
@XmlType(name = "Notification", namespace = "z9security.com")
public class Notification extends ChangeTrackedEntity {
	private String type;
	private String subject;
	private String body;
	private NotificationQueue queue;
	/**
	 * New notifications start with consumed set to false, while notificationRead starts null, so
	 * code reading it sees null, not false, until it is set.
	 */
	private Boolean consumed = false;
	private Boolean notificationRead;

	/**
	 * The property named type is stored in a column named notificationType.
	 */
	@Column(name = "notificationType")
	@XmlAttribute
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	@XmlAttribute
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }

	@XmlAttribute
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }

	/**
	 * Many notifications can share one queue. In XML the queue goes through
	 * NotificationQueueRefAdapter, which is why NotificationsTupleMqMsg sends the owners'
	 * usernames in a separate map.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(NotificationQueueRefAdapter.class)
	public NotificationQueue getQueue() { return queue; }
	public void setQueue(NotificationQueue queue) { this.queue = queue; }

	@XmlAttribute
	public Boolean getConsumed() { return consumed; }
	public void setConsumed(Boolean consumed) { this.consumed = consumed; }

	@XmlAttribute
	public Boolean getNotificationRead() { return notificationRead; }
	public void setNotificationRead(Boolean notificationRead) { this.notificationRead = notificationRead; }
}
