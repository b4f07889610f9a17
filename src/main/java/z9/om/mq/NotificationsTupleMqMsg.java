/*
 * Groups saved, updated and deleted notifications into one XML message and adds a map from queue
 * unid to owner username, built at construction. Only the three-list constructor fills that map;
 * the no-argument constructor leaves it null until unmarshalling or the setter supplies it.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Embedded;

import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;

/**
 * Notifications saved, updated and deleted together. Queues travel as references, so the username of
 * each queue's owner travels in a map by queue unid.
 */
@XmlRootElement(name = "NotificationsTupleMqMsg", namespace = "z9security.com")
@XmlType(name = "NotificationsTupleMqMsg", namespace = "z9security.com")
public class NotificationsTupleMqMsg {
	private List<Notification> saves;
	private List<Notification> updates;
	private List<Notification> deletes;
	private Map<Integer, String> notificationQueueUnidsToUsernames;

	public NotificationsTupleMqMsg() {
	}

	/**
	 * All three lists must be non-null, because the loop iterates each one and a null list throws
	 * NullPointerException.
	 */
	public NotificationsTupleMqMsg(List<Notification> saves, List<Notification> updates, List<Notification> deletes) {
		this.saves = saves;
		this.updates = updates;
		this.deletes = deletes;
		this.notificationQueueUnidsToUsernames = new HashMap<>();
		// The lists are walked in the order saves, updates, deletes, so when one queue unid
		// appears with different usernames the last one wins. For example, queue 7 owned by u1 in
		// saves and by u2 in deletes maps 7 to u2.
		for (List<Notification> l : Arrays.asList(saves, updates, deletes)) {
			for (Notification n : l) {
				final NotificationQueue q = n.getQueue();
				// Skips any notification whose queue, queue unid, owner cred or username is null,
				// so those queues get no map entry.
				if (q != null && q.getUnid() != null && q.getOwnerCred() != null && q.getOwnerCred().getUsername() != null) {
					notificationQueueUnidsToUsernames.put(q.getUnid(), q.getOwnerCred().getUsername());
				}
			}
		}
	}

	@XmlElement
	@Embedded
	public List<Notification> getSaves() { return saves; }
	public void setSaves(List<Notification> saves) { this.saves = saves; }

	@XmlElement
	@Embedded
	public List<Notification> getUpdates() { return updates; }
	public void setUpdates(List<Notification> updates) { this.updates = updates; }

	@XmlElement
	@Embedded
	public List<Notification> getDeletes() { return deletes; }
	public void setDeletes(List<Notification> deletes) { this.deletes = deletes; }

	@XmlElement
	public Map<Integer, String> getNotificationQueueUnidsToUsernames() { return notificationQueueUnidsToUsernames; }
	public void setNotificationQueueUnidsToUsernames(Map<Integer, String> notificationQueueUnidsToUsernames) { this.notificationQueueUnidsToUsernames = notificationQueueUnidsToUsernames; }
}
