package z9.om.api.list;

import z9.om.dev.Dev;

/**
 * The reply of a Dev list call.
 */
public class DevListResponse extends ListResponse<Dev> {
}
