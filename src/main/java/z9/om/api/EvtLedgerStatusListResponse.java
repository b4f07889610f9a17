package z9.om.api;

import z9.om.api.list.ListResponse;

/**
 * The reply of an Evt ledger status call.
 */
public class EvtLedgerStatusListResponse extends ListResponse<EvtLedgerStatus> {
}
