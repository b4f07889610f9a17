/*
 * Embeddable holding one username, stored in the owning queue's own table and written as an XML
 * attribute.
 */
package z9.om.notification;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

/**
 * The owner of a NotificationQueue, by the username of its Cred.
 */
@Embeddable
@XmlType(name = "NotificationQueueCredRef", namespace = "z9security.com")
public class NotificationQueueCredRef {
	private String username;

	/**
	 * This no-argument form leaves username null, and JPA and JAXB need it to build instances.
	 */
	public NotificationQueueCredRef() {
	}

	public NotificationQueueCredRef(String username) {
		this.username = username;
	}

	@XmlAttribute
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
}
