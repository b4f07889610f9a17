package z9.om.api.list;

import z9.om.OauthClientRegistration;

/**
 * The reply of a OauthClientRegistration list call.
 */
public class OauthClientRegistrationListResponse extends ListResponse<OauthClientRegistration> {
}
