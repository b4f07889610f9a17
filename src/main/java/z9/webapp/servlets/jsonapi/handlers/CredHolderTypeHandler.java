/*
 * Exposes the CredHolderType routes list, search, show, create, save, edit, update and delete over
 * the JSON API. Each method is a one-line delegation to the matching JsonApiCrudOps operation,
 * passing CredHolderType.class plus the request, user, restriction enforcer, Session and
 * post-transaction list unchanged. The parsing, permission checks and persistence for these routes
 * happen inside those crud methods, not here. Five routes carry @Community and OpenAPI
 * annotations; search, create and edit carry only @JsonMethod.
 */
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

import z9.meta.annotations.Community;
import z9.om.api.list.CredHolderTypeListResponse;
import z9.om.credholder.CredHolderType;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;

/**
 * Keeps no per-request state; the only instance field is the crud helper, so one instance can
 * serve concurrent requests as far as this class is concerned.
 */
public final class CredHolderTypeHandler extends BaseHandler {
    /**
     * Shared CRUD helper that every route forwards to; it is fixed at construction and never
     * reassigned.
     */
    private final JsonApiCrudOps crud;

    /**
     * The core goes to BaseHandler while crud is kept here, since every route body uses crud and
     * none uses core directly.
     */
    public CredHolderTypeHandler(@NonNull JsonServletCore core, @NonNull JsonApiCrudOps crud) {
        super(core);
        this.crud = crud;
    }

    /**
     * Documents offset, max and order as query parameters; getAllOfType reads them from the
     * request and builds the list reply.
     */
    @Community
    @JsonMethod(value = "/credHolderType/list")
    @Operation(summary = "List CredHolderType", tags = {"CredHolderType"})
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameters({
            @Parameter(name = "offset", in = ParameterIn.QUERY, description = "Offset of the first result to return. Defaults to 0 if not present.", schema = @Schema(type = "integer")),
            @Parameter(name = "max", in = ParameterIn.QUERY, description = "Maximum number of results to return", schema = @Schema(type = "integer")),
            @Parameter(name = "order", in = ParameterIn.QUERY, description = "Whether to order ascending or descending", schema = @Schema(type = "string", allowableValues = {"asc", "desc"})),
    })
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", implementation = CredHolderTypeListResponse.class))
    })
    Object listCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.getAllOfType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    @JsonMethod(value = "/credHolderType/search")
    Object searchCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.searchAllOfType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * The id path parameter may be a numeric unid or a UUID string; getByType resolves it for
     * CredHolderType.
     */
    @Community
    @JsonMethod(value = "/credHolderType/show")
    @Operation(summary = "Show CredHolderType", tags = {"CredHolderType"})
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the CredHolderType", required = true, schema = @Schema(type = "string"))
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
                    @StringToClassMapItem(key = "instance", value = CredHolderType.class)
            }))
    })
    Object showCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.getByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * Forwards to createByType with only the route mapping, like search and edit.
     */
    @JsonMethod(value = "/credHolderType/create")
    Object createCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.createByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * The request body is documented as a CredHolderType; saveByType handles it and its response
     * is documented with the saved object under instance.
     */
    @Community
    @JsonMethod(value = "/credHolderType/save")
    @Operation(summary = "Save CredHolderType", method = "POST", tags = {"CredHolderType"})
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = CredHolderType.class)))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
                    @StringToClassMapItem(key = "instance", value = CredHolderType.class)
            }))
    })
    Object saveCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.saveByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * Forwards to editByType with no annotations beyond the route mapping.
     */
    @JsonMethod(value = "/credHolderType/edit")
    Object editCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.editByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * Besides the id path parameter, this documents the optional upsert query flag; handling of
     * both lives in updateByType.
     */
    @Community
    @JsonMethod(value = "/credHolderType/update")
    @Operation(summary = "Update CredHolderType", method = "POST", tags = {"CredHolderType"})
    @Parameters({
            @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the CredHolderType", required = true, schema = @Schema(type = "string")),
            @Parameter(name = "upsert", in = ParameterIn.QUERY, description = "defaults to false. If true, upsert is performed (if the referenced object does not exist). Only valid by UUID.", schema = @Schema(type = "boolean")),
    })
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = CredHolderType.class)))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
                    @StringToClassMapItem(key = "instance", value = CredHolderType.class)
            }))
    })
    Object updateCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.updateByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

    /**
     * Documents the id path parameter and an empty object reply; the work is done by deleteByType.
     */
    @Community
    @JsonMethod(value = "/credHolderType/delete")
    @Operation(summary = "Delete CredHolderType", method = "POST", tags = {"CredHolderType"})
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the CredHolderType", required = true, schema = @Schema(type = "string"))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object"))
    })
    Object deleteCredHolderType(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        return crud.deleteByType(CredHolderType.class, request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, runAfterTransaction);
    }

}
