/*
 * Wires NotificationQueueRef's constructor and NotificationQueue's empty constructor into
 * BaseRefAdapter for writing and for reading.
 */
package z9.xml;

import z9.om.notification.NotificationQueue;

/**
 * Marshals a NotificationQueue as its NotificationQueueRef.
 */
public class NotificationQueueRefAdapter extends BaseRefAdapter<NotificationQueueRef, NotificationQueue> {
	public NotificationQueueRefAdapter() {
		super(NotificationQueueRef::new, NotificationQueue::new);
	}
}
