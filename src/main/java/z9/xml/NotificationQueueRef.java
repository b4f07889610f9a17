/*
 * Copies a NotificationQueue's unid and any uuid, name and tag through BaseRef; JAXB uses the
 * empty constructor when it reads.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.notification.NotificationQueue;

/**
 * Reference to a NotificationQueue.
 */
@XmlType(name = "NotificationQueueRef", namespace = "z9security.com")
public class NotificationQueueRef extends BaseRef {
	public NotificationQueueRef() {
	}

	public NotificationQueueRef(@NonNull NotificationQueue o) {
		super(o);
	}
}
