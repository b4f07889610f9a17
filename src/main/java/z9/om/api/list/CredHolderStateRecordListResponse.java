package z9.om.api.list;

import z9.om.cred.state.CredHolderStateRecord;

/**
 * The reply of a CredHolderStateRecord list call.
 */
public class CredHolderStateRecordListResponse extends ListResponse<CredHolderStateRecord> {
}
