package z9.om.api.list;

import z9.om.dev.state.DevStateRecord;

/**
 * The reply of a DevStateRecord list call.
 */
public class DevStateRecordListResponse extends ListResponse<DevStateRecord> {
}
