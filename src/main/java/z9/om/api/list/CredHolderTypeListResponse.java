package z9.om.api.list;

import z9.om.credholder.CredHolderType;

/**
 * The reply of a CredHolderType list call.
 */
public class CredHolderTypeListResponse extends ListResponse<CredHolderType> {
}
