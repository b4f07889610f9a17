package z9.om.api.list;

import z9.om.systemnotification.SystemNotification;

/**
 * The reply of a SystemNotification list call.
 */
public class SystemNotificationListResponse extends ListResponse<SystemNotification> {
}
