/*
 * Publishes SystemNotification over the JSON API with eight paths under /systemNotification. Each
 * path forwards its five arguments plus SystemNotification.class to one JsonApiCrudOps operation
 * and returns the result unchanged. The three read paths, list, search and show, forward directly.
 * The five write paths, create, save, edit, update and delete, first call e.verifyAuthorization
 * with AppPrivRole.ANY_ADMIN, so reading and writing are gated differently. The crud reference,
 * fixed at construction, is the only state, and the core object is handed to BaseHandler; the
 * Swagger annotations document list, show, save, update and delete for OpenAPI without affecting
 * behavior.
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

import z9.om.api.list.SystemNotificationListResponse;
import z9.om.cred.priv.AppPrivRole;
import z9.om.systemnotification.SystemNotification;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;

public final class SystemNotificationHandler
   extends BaseHandler
{
   /**
    * Shared CRUD operations object that does the query, persistence and serialization work for
    * every path; it is final and assigned once in the constructor, so all requests on this
    * instance use the same one.
    */
   private final JsonApiCrudOps crud;


   public SystemNotificationHandler( final @NonNull JsonServletCore    core,
                              final @NonNull JsonApiCrudOps      crud )
   {
      // core goes to BaseHandler and is not read anywhere in this class.
      super( core );
      this.crud = crud;
   }


   /**
    * Get all objects (uses default criteria)
    */
   @JsonMethod( "/systemNotification/list" )
   @Operation( summary     = "List SystemNotification",
               tags        = "SystemNotification")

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
                                                                implementation = SystemNotificationListResponse.class ) ))

   Object listSystemNotification( final HttpServletRequest  request,
                                   final WebAppAuthenticatedUser      u,
                                   final WebAppRestrictionEnforcer    e,
                                   final Session              s,
                                   final List<Runnable>       c ) throws Exception
   {
      // There is no role check here, so list access is whatever getAllOfType and the enforcer
      // allow. Any handling of the documented offset, max and order parameters, including
      // defaults, can only happen inside getAllOfType, which receives the whole request; the
      // documented reply shape is SystemNotificationListResponse.
      return crud.getAllOfType( SystemNotification.class, request, u, e, s, c );
   }

   /**
    * Search all objects
    */
   @JsonMethod( "/systemNotification/search" )
   Object searchSystemNotification( final HttpServletRequest request,
                                final WebAppAuthenticatedUser u,
                                final WebAppRestrictionEnforcer           e,
                                final Session             s,
                                final List<Runnable>      c ) throws Exception
   {
     // Search path forwarding to searchAllOfType with no role check and no OpenAPI annotations;
     // any search criteria are taken from the request by the crud object, since this method reads
     // none.
     return crud.searchAllOfType(SystemNotification.class, request, u, e, s, c);
   }

   /**
    * Get one object (uses default criteria)
    */

   @JsonMethod( "/systemNotification/show" )
   @Operation( summary     = "Show SystemNotification",
               tags        = "SystemNotification")

   @SecurityRequirement( name = "APIKeyAuth" )
   @Parameter( name        = "id",
               in          = ParameterIn.PATH,
               description = "Numeric unid, or string UUID, of the SystemNotification",
               required    = true,
               schema      = @Schema( type = "string" ) )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = SystemNotification.class ) ) ) )
   Object showSystemNotification( final HttpServletRequest   request,
                              final WebAppAuthenticatedUser    u,
                              final WebAppRestrictionEnforcer   e,
                              final Session              s,
                              final List<Runnable>       c ) throws Exception
   {
      // Looks up one notification by the id path parameter, documented as a numeric unid or UUID
      // string; like the other read paths it makes no role check, and the documented reply holds
      // the object under instance.
      return crud.getByType( SystemNotification.class, request, u, e, s, c );
   }



   @JsonMethod( "/systemNotification/create" )
   Object createSystemNotification( final HttpServletRequest  request,
                                     final WebAppAuthenticatedUser      u,
                                     final WebAppRestrictionEnforcer    e,
                                     final Session              s,
                                     final List<Runnable>       c ) throws Exception
   {
      // The admin check runs before delegation, so any exception it throws ends the request before
      // createByType touches the session and leaves nothing partly created; this path carries no
      // OpenAPI annotations.
      e.verifyAuthorization( AppPrivRole.ANY_ADMIN );
      return crud.createByType( SystemNotification.class, request, u, e, s, c );
   }

   /**
    * Save one object
    */

   @JsonMethod( "/systemNotification/save" )
   @Operation( summary     = "Save SystemNotification",
               method      = "POST",
               tags        = "SystemNotification")

   @RequestBody( required     = true,
                 content      = @Content( schema = @Schema( implementation = SystemNotification.class )) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = SystemNotification.class)
                                                              ) ) )

   Object saveSystemNotification( final HttpServletRequest   request,
                                   final WebAppAuthenticatedUser    u,
                                   final WebAppRestrictionEnforcer  e,
                                   final Session              s,
                                   final List<Runnable>       c ) throws Exception
   {
      // Same admin gate as create, placed before saveByType persists the required JSON request
      // body; the documented reply returns the saved object under instance.
      e.verifyAuthorization( AppPrivRole.ANY_ADMIN );
      return crud.saveByType( SystemNotification.class, request, u, e, s, c );
   }



   @JsonMethod( "/systemNotification/edit" )
   Object editSystemNotification( final HttpServletRequest   request,
                              final WebAppAuthenticatedUser    u,
                              final WebAppRestrictionEnforcer  e,
                              final Session              s,
                              final List<Runnable>       c ) throws Exception
   {
      // Admin gate before editByType; like create and search, this path is not annotated for
      // OpenAPI.
      e.verifyAuthorization( AppPrivRole.ANY_ADMIN );
      return crud.editByType( SystemNotification.class, request, u, e, s, c );
   }

   /**
    * Update one object
    */


   @JsonMethod( "/systemNotification/update" )
   @Operation( summary     = "Update SystemNotification",
               method      = "POST",
               tags        = "SystemNotification")

   @Parameters( { @Parameter( name        = "id",
                              in          = ParameterIn.PATH,
                              description = "Numeric unid, or string UUID, of the SystemNotification",
                              required    = true,
                              schema      = @Schema( type = "string" ) ),
                  @Parameter( name        = "upsert",
                              in          = ParameterIn.QUERY,
                              description = "defaults to false.  If true, upsert is performed (if the referenced object does not exist).  Only valid by UUID.",
                              schema      = @Schema( type = "boolean" ) ) } )
   @RequestBody( required     = true,
                 content      = @Content( schema = @Schema( implementation = SystemNotification.class )) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = SystemNotification.class) ) ) )

   Object updateSystemNotification( final HttpServletRequest  request,
                                final WebAppAuthenticatedUser      u,
                                final WebAppRestrictionEnforcer            e,
                                final Session              s,
                                final List<Runnable>       c ) throws Exception
   {
      // Admin gate before updateByType. The id path parameter and the upsert query flag,
      // documented as false by default and valid only with a UUID, are read, if at all, by the
      // crud object, since this method reads no parameters itself.
      e.verifyAuthorization( AppPrivRole.ANY_ADMIN );
      return crud.updateByType( SystemNotification.class, request, u, e, s, c );
   }

   /**
    * Delete one object
    */

   @JsonMethod( "/systemNotification/delete" )
   @Operation( summary     = "Delete SystemNotification",
               method      = "POST",
               tags        = "SystemNotification")

   @Parameter( name        = "id",
               in          = ParameterIn.PATH,
               description = "Numeric unid, or string UUID, of the SystemNotification",
               required    = true,
               schema      = @Schema( type = "string" ) )

   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object" ) ) )
    Object deleteSystemNotification( final HttpServletRequest   request,
                                     final WebAppAuthenticatedUser      u,
                                     final WebAppRestrictionEnforcer     e,
                                     final Session               s,
                                     final List<Runnable>        c ) throws Exception
   {
      // Admin gate before deleteByType, matching the other four write paths, so removing a
      // notification needs the same role as changing one; the documented reply is a plain JSON
      // object with no instance key.
      e.verifyAuthorization(AppPrivRole.ANY_ADMIN);
      return crud.deleteByType( SystemNotification.class, request, u, e, s, c );
   }
}
