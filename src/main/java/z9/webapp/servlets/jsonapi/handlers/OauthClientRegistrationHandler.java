package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.StringToClassMapItem;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.hibernate.Session;

import z9.om.OauthClientRegistration;
import z9.om.api.list.OauthClientRegistrationListResponse;
import z9.om.cred.priv.AppPrivRole;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;

/**
 * Handles API actions related to OauthClientRegistration.
 * <p>
 * Handled methods:  list, search, show, create, save, edit, update, delete
 */
public final class OauthClientRegistrationHandler extends BaseHandler {
	/**
	 * All operations delegate to this shared crud helper. This class only adds the admin check and
	 * the API documentation.
	 */
	private final JsonApiCrudOps	crud;

	/**
	 * Handler constructor.
	 *
	 * @param core a non-null servlet core instance
	 * @param crud a non-null JsonApiCrudOps instance
	 */
	public OauthClientRegistrationHandler(@NonNull final JsonServletCore core, @NonNull final JsonApiCrudOps crud) {
		super(core);
		this.crud = crud;
	}

	/**
	 * Gets a list of OauthClientRegistration objects.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@Operation(
		summary = "List OauthClientRegistration",
		tags = {"Authentication"}
	)
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameters(value = {
		@Parameter(
			name = "offset",
			in = ParameterIn.QUERY,
			description = "Offset of the first result to return. Defaults to 0 if not present.",
			schema = @Schema(type = "integer")
		),
		@Parameter(
			name = "max",
			in = ParameterIn.QUERY,
			description = "Maximum number of results to return",
			schema = @Schema(type = "integer")
		),
		@Parameter(
			name = "order",
			in = ParameterIn.QUERY,
			description = "Whether to order ascending or descending",
			schema = @Schema(type = "string",
				allowableValues = {"asc", "desc"}
			)
		)
	})
	@ApiResponse(
		responseCode = "200",
		description = "OK",
		content = @Content(
			mediaType = "application/json",
			schema = @Schema(
				type = "object",
				implementation = OauthClientRegistrationListResponse.class
			)
		)
	)
	@JsonMethod(value = "/oauthClientRegistration/list")
	Object listOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// The ANY_ADMIN check comes first in every method, ahead of any request parsing or
		// database access in the crud helper. Keep it before the delegation when adding new
		// operations.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		// Paging and ordering follow the generic list handling, as described by the offset, max
		// and order parameters above.
		return crud.getAllOfType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Searches OauthClientRegistration objects.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/oauthClientRegistration/search")
	Object searchOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Search carries no OpenAPI annotations, yet it is guarded by the same admin check as the
		// documented operations.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.searchAllOfType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Show an OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@Operation(
		summary = "Show OauthClientRegistration",
		tags = {"Authentication"}
	)
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameter(
		name = "id",
		in = ParameterIn.PATH,
		description = "Numeric unid, or string UUID, of the OauthClientRegistration",
		required = true,
		schema = @Schema(type = "string")
	)
	@ApiResponse(
		responseCode = "200",
		description = "OK",
		content = @Content(
			mediaType = "application/json",
			schema = @Schema(
				type = "object",
				properties = {
					@StringToClassMapItem(
						key = "instance",
						value = OauthClientRegistration.class
					)
				}
			)
		)
	)
	@JsonMethod(value = "/oauthClientRegistration/show")
	Object showOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// The id may be a numeric unid or a UUID string. Resolving it is left entirely to
		// getByType.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.getByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Creates a OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/oauthClientRegistration/create")
	Object createOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Create has no OpenAPI annotations. The admin requirement still applies.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.createByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Saves a OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@Operation(
		summary = "Save OauthClientRegistration",
		method = "POST",
		tags = {"Authentication"}
	)
	@RequestBody(
		required = true,
		content = @Content(
			schema = @Schema(implementation = OauthClientRegistration.class)
		)
	)
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(
		responseCode = "200",
		description = "OK",
		content = @Content(
			mediaType = "application/json",
			schema = @Schema(
				type = "object",
				properties = {
					@StringToClassMapItem(
						key = "instance",
						value = OauthClientRegistration.class
					)
				}
			)
		)
	)
	@JsonMethod(value = "/oauthClientRegistration/save")
	Object saveOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Save takes the full object as the request body. The admin check must run before the body
		// is read by saveByType.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.saveByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Edits a OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/oauthClientRegistration/edit")
	Object editOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Edit is undocumented in OpenAPI but uses the same admin gate as every other operation.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.editByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Updates a OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@Operation(
		summary = "Update OauthClientRegistration",
		method = "POST",
		tags = {"Authentication"}
	)
	@Parameters(value = {
		@Parameter(
			name = "id",
			in = ParameterIn.PATH,
			description = "Numeric unid, or string UUID, of the OauthClientRegistration",
			required = true,
			schema = @Schema(type = "string")
		),
		@Parameter(
			name = "upsert",
			in = ParameterIn.QUERY,
			description = "defaults to false.  If true, upsert is performed (if the referenced object does not exist).  Only valid by UUID.",
			schema = @Schema(type = "boolean")
		)
	})
	@RequestBody(
		required = true,
		content = @Content(
			schema = @Schema(implementation = OauthClientRegistration.class)
		)
	)
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(
		responseCode = "200",
		description = "OK",
		content = @Content(
			mediaType = "application/json",
			schema = @Schema(
				type = "object",
				properties = {
					@StringToClassMapItem(
						key = "instance",
						value = OauthClientRegistration.class
					)
				}
			)
		)
	)
	@JsonMethod(value = "/oauthClientRegistration/update")
	Object updateOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Upsert is only valid when the id is a UUID. Whether it happens is decided inside
		// updateByType, after this admin check.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.updateByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Deletes an OauthClientRegistration.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@Operation(
		summary = "Delete OauthClientRegistration",
		method = "POST",
		tags = {"Authentication"}
	)
	@Parameter(
		name = "id",
		in = ParameterIn.PATH,
		description = "Numeric unid, or string UUID, of the OauthClientRegistration",
		required = true,
		schema = @Schema(type = "string")
	)
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(
		responseCode = "200",
		description = "OK",
		content = @Content(
			mediaType = "application/json",
			schema = @Schema(type = "object")
		)
	)
	@JsonMethod(value = "/oauthClientRegistration/delete")
	Object deleteOauthClientRegistration(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Deletion has no additional confirmation or ownership check beyond ANY_ADMIN and whatever
		// deleteByType enforces.
		e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		return crud.deleteByType(OauthClientRegistration.class, request, u, e, session, postCommitActions);
	}
}
