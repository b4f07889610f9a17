/*
 * Exposes CRUD-style JSON routes for CredReader under /credReader/. Each handler method forwards
 * its request, user, restriction enforcer, Hibernate session and callback list to the shared
 * JsonApiCrudOps instance, together with CredReader.class, and returns whatever that call yields.
 * No method adds logic of its own, and the only state is the crud collaborator stored at
 * construction, next to the core handed to BaseHandler. OpenAPI annotations document the list,
 * show, save, update and delete routes with Dev as the body and instance schema. The search,
 * create and edit routes carry only their JsonMethod mapping.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.StringToClassMapItem;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.hibernate.Session;

import z9.meta.annotations.Community;
import z9.om.api.list.DevListResponse;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.dev.types.CredReader;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;

public final class CredReaderHandler extends BaseHandler {

    /**
     * Shared by every route in this class; since the methods only delegate, any
     * CredReader-specific behaviour has to be added in a method body here, because the annotations
     * alone change nothing at run time.
     */
    private final JsonApiCrudOps crud;

    /**
     * Both collaborators are marked NonNull; crud is stored as given and used on every request.
     */
    public CredReaderHandler(@NonNull JsonServletCore core, @NonNull JsonApiCrudOps crud) {
        super(core);
        this.crud = crud;
    }

    @Community
    @JsonMethod("/credReader/list")
    @Operation(summary = "List CredReader", tags = { "Dev" })
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameters({
            // Documents paging, ordering and the repeatable devModRestriction.devMods and
            // devUseRestriction.devUses filters. With explode=TRUE, each value is its own query
            // parameter, e.g. ?devUseRestriction.devUses=A&devUseRestriction.devUses=B. This
            // method reads none of them itself; the whole request is passed on.
            @Parameter(name = "offset", in = ParameterIn.QUERY, description = "Offset of the first result to return. Defaults to 0 if not present.", schema = @Schema(type = "integer")),
            @Parameter(name = "max", in = ParameterIn.QUERY, description = "Maximum number of results to return", schema = @Schema(type = "integer")),
            @Parameter(name = "order", in = ParameterIn.QUERY, description = "Whether to order ascending or descending", schema = @Schema(type = "string", allowableValues = { "asc", "desc" })),
            @Parameter(name = "devModRestriction.devMods", in = ParameterIn.QUERY, style = ParameterStyle.FORM, explode = Explode.TRUE, description = "DevModRestriction DevMod value(s)", schema = @Schema(type = "array", implementation = DevMod.class)),
            @Parameter(name = "devUseRestriction.devUses", in = ParameterIn.QUERY, style = ParameterStyle.FORM, explode = Explode.TRUE, description = "DevUseRestriction DevUse value(s)", schema = @Schema(type = "array", implementation = DevUse.class)),
        })
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", implementation = DevListResponse.class)))
    Object listCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        // The class token picks the entity type for the generic list call, and its result goes
        // back to the servlet unchanged.
        return crud.getAllOfType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * Routed but carries no OpenAPI annotations, so it does not appear in the generated spec.
     */
    @JsonMethod("/credReader/search")
    Object searchCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        // Same five arguments as the list route; only the crud method differs.
        return crud.searchAllOfType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * The id path value may be a numeric unid or a UUID string, which is why the schema type is
     * string rather than integer.
     */
    @Community
    @JsonMethod("/credReader/show")
    @Operation(summary = "Show CredReader", tags = { "Dev" })
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Dev", required = true, schema = @Schema(type = "string"))
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = @StringToClassMapItem(key = "instance", value = Dev.class))))
    Object showCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        // Passes CredReader.class while the documented instance schema is Dev, so the reply is
        // described with the broader Dev model.
        return crud.getByType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * Like search and edit, this route is mapped without OpenAPI metadata.
     */
    @JsonMethod("/credReader/create")
    Object createCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        return crud.createByType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * Documented as a POST with a required Dev request body; the reply wraps the object under an
     * instance key.
     */
    @Community
    @JsonMethod("/credReader/save")
    @Operation(summary = "Save CredReader", method = "POST", tags = { "Dev" })
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = Dev.class)))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = @StringToClassMapItem(key = "instance", value = Dev.class))))
    Object saveCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        return crud.saveByType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * Undocumented route; edit and update hand the same arguments to different crud methods.
     */
    @JsonMethod("/credReader/edit")
    Object editCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        return crud.editByType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    @Community
    @JsonMethod("/credReader/update")
    @Operation(summary = "Update CredReader", method = "POST", tags = { "Dev" })
    @Parameters({
        // upsert defaults to false and is documented to apply only when id is a UUID. This method
        // checks neither rule; the request reaches updateByType untouched.
        @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Dev", required = true, schema = @Schema(type = "string")),
            @Parameter(name = "upsert", in = ParameterIn.QUERY, description = "defaults to false.  If true, upsert is performed (if the referenced object does not exist).  Only valid by UUID.", schema = @Schema(type = "boolean"))
    })
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = Dev.class)))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = @StringToClassMapItem(key = "instance", value = Dev.class))))
    Object updateCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        return crud.updateByType(CredReader.class, request, user, enforcer, session, callbacks);
    }

    /**
     * Unlike show, save and update, the documented delete reply is a bare object with no instance
     * key.
     */
    @Community
    @JsonMethod("/credReader/delete")
    @Operation(summary = "Delete CredReader", method = "POST", tags = { "Dev" })
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Dev", required = true, schema = @Schema(type = "string"))
    @SecurityRequirement(name = "APIKeyAuth")
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object")))
    Object deleteCredReader(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        // The callbacks list is passed through as received, and this handler adds nothing to it.
        return crud.deleteByType(CredReader.class, request, user, enforcer, session, callbacks);
    }
}
