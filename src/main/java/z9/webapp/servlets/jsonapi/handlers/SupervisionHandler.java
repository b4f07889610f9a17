/*
 * Exposes the Supervision entity over the JSON API by binding eight paths under /supervision
 * (list, search, show, create, save, edit, update and delete) to handler methods. Each method
 * passes its five arguments unchanged, together with Supervision.class, to one JsonApiCrudOps
 * operation and returns that operation's result as-is. Paging, lookup, persistence and
 * serialization therefore all happen inside the shared crud object. The only state here is the
 * crud reference, set once in the constructor, while the core object is handed to BaseHandler. The
 * Swagger annotations describe the list, show, save, update and delete paths for OpenAPI output
 * and do not change what the methods do.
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

import z9.om.api.list.SupervisionListResponse;
import z9.om.dev.Supervision;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;

public final class SupervisionHandler
   extends BaseHandler
{
   /**
    * Shared CRUD operations object that does the real work for every endpoint; it is final and
    * assigned only in the constructor, so every request handled by this instance goes through the
    * same one.
    */
   private final JsonApiCrudOps crud;


   public SupervisionHandler( final @NonNull JsonServletCore    core,
                              final @NonNull JsonApiCrudOps      crud )
   {
      // The core object is handed to BaseHandler; no method in this class reads it directly.
      super( core );
      this.crud = crud;
   }


   /**
    * Get all objects (uses default criteria)
    */
   @JsonMethod( "/supervision/list" )
   @Operation( summary     = "List Supervision",
               tags        = "Supervision")

   @SecurityRequirement( name = "APIKeyAuth" )

   @Parameters( { @Parameter( name        = "offset",
                              in          = ParameterIn.QUERY,
                              description = "Offset of the first result to return. Defaults to 0 if not present.",
                              schema      = @Schema( type = "integer" ) ),
                  @Parameter( name        = "max",
                              in          = ParameterIn.QUERY,
                              description = "Maximum number of results to return",
                              schema      = @Schema( type = "integer" ) ),
                  @Parameter( name        = "order",
                              in          = ParameterIn.QUERY,
                              description = "Whether to order ascending or descending",
                              schema      = @Schema( type = "string", allowableValues = { "asc", "desc" } ) ) } )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                implementation = SupervisionListResponse.class ) ))

   Object listSupervision( final HttpServletRequest  request,
                                   final WebAppAuthenticatedUser u,
                                   final WebAppRestrictionEnforcer   e,
                                   final Session             s,
                                   final List<Runnable>      c ) throws Exception
   {
      // This method reads no request parameters itself, so any handling of the documented offset,
      // max and order query parameters, including their defaults and limits, can only happen
      // inside getAllOfType, which receives the whole request; the documented reply shape is
      // SupervisionListResponse.
      return crud.getAllOfType( Supervision.class, request, u, e, s, c );
   }

   /**
    * Search path that forwards to searchAllOfType; unlike list it carries no OpenAPI annotations,
    * and whatever search criteria it accepts are taken from the request by the crud object rather
    * than here.
    */
   @JsonMethod( "/supervision/search" )
   Object searchSupervision( final HttpServletRequest request,
                                final WebAppAuthenticatedUser u,
                                final WebAppRestrictionEnforcer           e,
                                final Session             s,
                                final List<Runnable>      c ) throws Exception
   {
     return crud.searchAllOfType(Supervision.class, request, u, e, s, c);
   }

   /**
    * Get one object (uses default criteria)
    */

   @JsonMethod( "/supervision/show" )
   @Operation( summary     = "Show Supervision",
               tags        = "Supervision")

   @SecurityRequirement( name = "APIKeyAuth" )
   @Parameter( name        = "id",
               in          = ParameterIn.PATH,
               description = "Numeric unid, or string UUID, of the Supervision",
               required    = true,
               schema      = @Schema( type = "string" ) )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = Supervision.class ) ) ) )
   Object showSupervision( final HttpServletRequest   request,
                              final WebAppAuthenticatedUser    u,
                              final WebAppRestrictionEnforcer e,
                              final Session              s,
                              final List<Runnable>       c ) throws Exception
   {
      // Fetches one Supervision by the id path parameter, which the annotation documents as either
      // a numeric unid or a UUID string; telling the two forms apart is left to getByType, and the
      // documented reply wraps the object under the key instance.
      return crud.getByType( Supervision.class, request, u, e, s, c );
   }



   /**
    * Create path with no OpenAPI annotations; like every method in this class it makes no
    * authorization call of its own, so any permission checks are left to the crud object and the
    * enforcer e it receives.
    */
   @JsonMethod( "/supervision/create" )
   Object createSupervision( final HttpServletRequest   request,
                                     final WebAppAuthenticatedUser      u,
                                     final WebAppRestrictionEnforcer    e,
                                     final Session              s,
                                     final List<Runnable>       c ) throws Exception
   {
      return crud.createByType( Supervision.class, request, u, e, s, c );
   }

   /**
    * Save one object
    */

   @JsonMethod( "/supervision/save" )
   @Operation( summary     = "Save Supervision",
               method      = "POST",
               tags        = "Supervision")

   @RequestBody( required     = true,
                 content      = @Content( schema = @Schema( implementation = Supervision.class )) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = Supervision.class)
                                                              ) ) )

   Object saveSupervision( final HttpServletRequest   request,
                                   final WebAppAuthenticatedUser    u,
                                   final WebAppRestrictionEnforcer  e,
                                   final Session              s,
                                   final List<Runnable>       c ) throws Exception
   {
      // Saves a Supervision from the required JSON request body, documented with the Supervision
      // schema, through saveByType; the documented reply returns the saved object under instance.
      return crud.saveByType( Supervision.class, request, u, e, s, c );
   }



   /**
    * Edit path, unannotated for OpenAPI, forwarding the same five arguments to editByType.
    */
   @JsonMethod( "/supervision/edit" )
   Object editSupervision( final HttpServletRequest   request,
                              final WebAppAuthenticatedUser    u,
                              final WebAppRestrictionEnforcer  e,
                              final Session              s,
                              final List<Runnable>       c ) throws Exception
   {
      return crud.editByType( Supervision.class, request, u, e, s, c );
   }

   /**
    * Update one object
    */


   @JsonMethod( "/supervision/update" )
   @Operation( summary     = "Update Supervision",
               method      = "POST",
               tags        = "Supervision")

   @Parameters( { @Parameter( name        = "id",
                              in          = ParameterIn.PATH,
                              description = "Numeric unid, or string UUID, of the Supervision",
                              required    = true,
                              schema      = @Schema( type = "string" ) ),
                  @Parameter( name        = "upsert",
                              in          = ParameterIn.QUERY,
                              description = "defaults to false.  If true, upsert is performed (if the referenced object does not exist).  Only valid by UUID.",
                              schema      = @Schema( type = "boolean" ) ) } )
   @RequestBody( required     = true,
                 content      = @Content( schema = @Schema( implementation = Supervision.class )) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = Supervision.class) ) ) )

   Object updateSupervision( final HttpServletRequest  request,
                                final WebAppAuthenticatedUser      u,
                                final WebAppRestrictionEnforcer            e,
                                final Session              s,
                                final List<Runnable>       c ) throws Exception
   {
      // Updates the Supervision named by the id path parameter from the request body through
      // updateByType; per its annotation the upsert query flag defaults to false and is valid only
      // with a UUID id, but since this method reads no parameters, reading that flag is left
      // entirely to the crud object.
      return crud.updateByType( Supervision.class, request, u, e, s, c );
   }

   /**
    * Delete one object
    */

   @JsonMethod( "/supervision/delete" )
   @Operation( summary     = "Delete Supervision",
               method      = "POST",
               tags        = "Supervision")

   @Parameter( name        = "id",
               in          = ParameterIn.PATH,
               description = "Numeric unid, or string UUID, of the Supervision",
               required    = true,
               schema      = @Schema( type = "string" ) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object" ) ) )


   Object deleteSupervision( final HttpServletRequest   request,
                                     final WebAppAuthenticatedUser      u,
                                     final WebAppRestrictionEnforcer     e,
                                     final Session               s,
                                     final List<Runnable>        c ) throws Exception
   {
      // Deletes the Supervision named by the id path parameter through deleteByType; the
      // documented reply is a plain JSON object with no instance key.
      return crud.deleteByType( Supervision.class, request, u, e, s, c );
   }


}
