package z9.om.api.list;

import z9.om.cred.Cred;

/**
 * The reply of a Cred list call.
 */
public class CredListResponse extends ListResponse<Cred> {
}
