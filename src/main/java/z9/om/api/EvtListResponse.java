package z9.om.api;

import z9.om.api.list.ListResponse;
import z9.om.evt.Evt;

/**
 * The reply of an Evt list call.
 */
public class EvtListResponse extends ListResponse<Evt> {
}
