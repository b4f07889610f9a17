package z9.om.api.list;

import z9.om.dev.Supervision;

/**
 * The reply of a Supervision list call.
 */
public class SupervisionListResponse extends ListResponse<Supervision> {
}
