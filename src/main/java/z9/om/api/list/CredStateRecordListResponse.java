package z9.om.api.list;

import z9.om.cred.state.CredStateRecord;

/**
 * The reply of a CredStateRecord list call.
 */
public class CredStateRecordListResponse extends ListResponse<CredStateRecord> {
}
