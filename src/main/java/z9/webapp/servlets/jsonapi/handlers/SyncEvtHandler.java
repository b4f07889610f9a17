/*
 * Serves SyncEvt records over the JSON API with three paths: a paged listing, a single-object show
 * and a bulk delete. The listing and the bulk delete build their query here rather than in
 * JsonApiCrudOps. That query starts from a criteria limited to what the enforcer e lets the caller
 * view, is narrowed by request parameters, is paged by offset and max, and is ordered by unid.
 * Each also runs a second, unpaged copy of the query to count all matches. Show alone delegates to
 * the shared crud object, and the bulk delete removes exactly the page it fetched, inside a
 * transaction it opens if none is active.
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
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.json.JSONObject;

import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.meta.annotations.PropertyFilter;
import z9.om.cred.priv.AppPrivRole;
import z9.om.sync.SyncEvt;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.ForbiddenException;

/**
 * Handler for {@link SyncEvt}.
 */
public final class SyncEvtHandler
   extends BaseHandler
{

   /**
    * Logger for refused list requests and for each bulk deletion; every line is prefixed with the
    * caller through JsonServletCore.logPrefix.
    */
   private static final Logger logger =
      LogManager.getLogger( SyncEvtHandler.class );

   /**
    * Shared CRUD helper, used in this class only by showSyncEvt.
    */
   private final JsonApiCrudOps crud;


   /**
    * core goes to BaseHandler; the listing and delete methods later read core.objectModel and
    * core.toJson through that reference.
    */
   public SyncEvtHandler( final @NonNull JsonServletCore    core,
                              final @NonNull JsonApiCrudOps       crud )
   {
      super( core );
      this.crud = crud;
   }


   /**
    * Get all objects (uses default criteria).
    */
   @JsonMethod( "/syncEvt/list" )
   @Operation( summary     = "List SyncEvt",
               tags        = "SyncEvt",
               operationId = "getAllSyncEvt" )

   @SecurityRequirement( name = "APIKeyAuth" )

   @Parameters( { @Parameter( name        = "offset",
                              in          = ParameterIn.QUERY,
                              description = "Offset of the first result to return.  Defaults to 0.",
                              schema      = @Schema( type = "integer" ) ),
                  @Parameter( name        = "max",
                              in          = ParameterIn.QUERY,
                              description = "Maximum number of results to return.",
                              schema      = @Schema( type = "integer" ) ),
                  @Parameter( name        = "order",
                              in          = ParameterIn.QUERY,
                              description = "Whether to order by unid ascending or descending.",
                              schema      = @Schema( type = "string", allowableValues = { "asc", "desc" } ) ) } )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json" ) )

   Object getAllSyncEvt( final HttpServletRequest       request,
                                        final WebAppAuthenticatedUser u,
                                        final WebAppRestrictionEnforcer e,
                                        final Session             s,
                                        final List<Runnable>      c ) throws Exception
   {
      // The class-level view check runs first, so a caller who fails it gets ForbiddenException,
      // logged at info level, before any parameter is parsed or any query is run.
      if( !e.allowViewClass( SyncEvt.class ) )
      {
         logger.info( JsonServletCore.logPrefix( u ) +
                      "getAllSyncEvt: !allowViewClass(" + SyncEvt.class.getSimpleName() + ")" );
         throw new ForbiddenException();
      }

      // A missing offset stays null, which skips setFirstResult and leaves the offset key out of
      // the reply.
      final Integer offset  = HTTP.getOptionalNonNegativeIntegerParameter( request, "offset",  null );
      // max defaults to 100, and any negative value turns the limit off because both setMaxResults
      // and the max reply key are skipped when max is below 0; for example, max=-1 returns every
      // viewable match in one response.
      final int     max     = HTTP.getOptionalIntegerParameter(            request, "max",     100 );
      // The order parameter is compared with asc, so the default desc, or any text other than asc,
      // gives descending unid order.
      final boolean ascending
                            = NullSafe.equals               ( HTTP.getOptionalStringParameter( request, "order",   "desc" ), "asc" );

      // Viewability is applied to the criteria first; applyRestrictionFromParams then changes that
      // same criteria object in place, since its return value is not used.
      final CriteriaBuilder criteria = e.viewableCriteria( DbFacade.createCriteriaBuilder( s, SyncEvt.class ), SyncEvt.class );
      JsonServletCore.applyRestrictionFromParams( core.objectModel, SyncEvt.class, request, s, criteria, u );
      if( offset != null )
         criteria.setFirstResult( offset );
      if( max >= 0 )
         criteria.setMaxResults( max );
      if( ascending )
         criteria.addOrder( Property.forName( "unid" ).asc() );
      else
         criteria.addOrder( Property.forName( "unid" ).desc() );

      //noinspection unchecked
      final List<SyncEvt> listResult =
         (List<SyncEvt>) e.viewableSublist( criteria.list() );

      // Separate criteria without paging, for the total count
      final CriteriaBuilder countCriteria = e.viewableCriteria( DbFacade.createCriteriaBuilder( s, SyncEvt.class ), SyncEvt.class );
      JsonServletCore.applyRestrictionFromParams( core.objectModel, SyncEvt.class, request, s, countCriteria, u );

      // The count query repeats the viewable and parameter restrictions but has no offset, limit
      // or order, so count is the full match total and not the page size: with 250 matches,
      // offset=200 and max=100, the page holds at most 50 objects while count is 250. Unlike the
      // page, this count does not pass through viewableSublist.
      final Long objCount =
         ((Number) countCriteria.getCriteria().setProjection( Projections.rowCount() ).uniqueResult()).longValue();

      final JSONObject jsonResult = new JSONObject();

      // Only the paging values that were actually applied are echoed back: offset when it was
      // given, and max when it is not negative.
      if( offset != null ) jsonResult.put( "offset",       offset.intValue() );
      if( max >= 0 )       jsonResult.put( "max",          max );
      if( objCount != null )
                           jsonResult.put( "count",        objCount.intValue() );
      // The optional propertyFilter parameter names a PropertyFilter constant; when it is absent,
      // fromEnumStr receives null. The result is handed to core.toJson, which serializes the page
      // under instanceList.
      final PropertyFilter propertyFilter =
         JsonServletCore.fromEnumStr( PropertyFilter.class, HTTP.getOptionalStringParameter( request, "propertyFilter",  null ) );

      jsonResult.put( "instanceList", core.toJson( listResult, e, propertyFilter ) );

      return jsonResult;
   }


   /**
    * Get one object (uses default criteria).
    */

   @JsonMethod( "/syncEvt/show" )
   @Operation( summary     = "Show SyncEvt",
               tags        = "SyncEvt" )
   @SecurityRequirement( name = "APIKeyAuth" )
   @Parameter( name        = "id",
               in          = ParameterIn.PATH,
               description = "Numeric unid, or string UUID, of the SyncEvt",
               required    = true,
               schema      = @Schema( type = "string" ) )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object",
                                                                properties = @StringToClassMapItem( key = "instance",
                                                                                                    value = SyncEvt.class ) ) ) )
   Object showSyncEvt( final HttpServletRequest   request,
                              final WebAppAuthenticatedUser    u,
                              final WebAppRestrictionEnforcer e,
                              final Session              s,
                              final List<Runnable>       c ) throws Exception
   {
      // Single lookup by id, documented as a numeric unid or UUID string, delegated to getByType;
      // unlike the listing, no view check is made in this method.
      return crud.getByType( SyncEvt.class, request, u, e, s, c );
   }

   /**
    * Delete multiple objects.  Returns the number of objects deleted, and the matching count prior to deletion.
    */
   @JsonMethod( "/syncEvt/deleteList" )
   @Operation( summary     = "Delete multiple SyncEvts matching filter criteria",
               method      = "POST",
               tags        = "SyncEvt" )
   @SecurityRequirement( name = "APIKeyAuth" )

   @ApiResponse( responseCode = "200",
                 description  = "OK",
                 content      = @Content( mediaType  = "application/json",
                                          schema     = @Schema( type = "object" ) ) )

   Object deleteMultipleSyncEvt( final HttpServletRequest       request,
                                         final WebAppAuthenticatedUser u,
                                         final WebAppRestrictionEnforcer   e,
                                         final Session                 s,
                                         final List<Runnable>          c ) throws Exception
   {
      // An admin role is required before anything else, in place of the listing's allowViewClass
      // check; the viewable criteria below still applies, so only objects the caller may view are
      // fetched for deletion.
      e.verifyAuthorizationIgnoreBindingDetails( AppPrivRole.ANY_ADMIN );

      final Integer offset  = HTTP.getOptionalNonNegativeIntegerParameter( request, "offset",  null );
      // As in the listing, max defaults to 100, so a call without max deletes at most 100 matches,
      // working down from the highest unid; a negative max removes the limit, so every viewable
      // match is deleted.
      final int     max     = HTTP.getOptionalIntegerParameter(            request, "max",     100 );
      final boolean ascending
                            = NullSafe.equals               ( HTTP.getOptionalStringParameter( request, "order",   "desc" ), "asc" );

      final CriteriaBuilder criteria = e.viewableCriteria( DbFacade.createCriteriaBuilder( s, SyncEvt.class ), SyncEvt.class );
      JsonServletCore.applyRestrictionFromParams( core.objectModel, SyncEvt.class, request, s, criteria, u );
      if( offset != null )
         criteria.setFirstResult( offset );
      if( max >= 0 )
         criteria.setMaxResults( max );
      if( ascending )
         criteria.addOrder( Property.forName( "unid" ).asc() );
      else
         criteria.addOrder( Property.forName( "unid" ).desc() );

      //noinspection unchecked
      final List<SyncEvt> listResult =
         (List<SyncEvt>) e.viewableSublist( criteria.list() );

      // Separate criteria without paging, for the total count
      final CriteriaBuilder countCriteria = e.viewableCriteria( DbFacade.createCriteriaBuilder( s, SyncEvt.class ), SyncEvt.class );
      JsonServletCore.applyRestrictionFromParams( core.objectModel, SyncEvt.class, request, s, countCriteria, u );

      // The count is taken before any delete, so count in the reply is the number of matches
      // beforehand: with 250 matches and default paging the reply shows count 250 and deleted 100,
      // and repeating the call works through the rest.
      final Long objCount =
         ((Number) countCriteria.getCriteria().setProjection( Projections.rowCount() ).uniqueResult()).longValue();

      // The deletes need an active transaction on s; one is begun only if none is already open,
      // and this method does not commit it.
      DbFacade.beginTransactionIfNotActive( s );

      logger.info( JsonServletCore.logPrefix( u ) + "Deleting " + listResult.size() + " SyncEvt" );

      // Each object is logged with its unid and code before s.delete, so the log names what was
      // removed even if a later delete in the loop throws.
      for( final SyncEvt syncEvt : listResult )
      {
         logger.info( JsonServletCore.logPrefix( u ) + " SyncEvt unid=" + syncEvt.getUnid() +
                      " code=" + syncEvt.getSyncEvtCode() );
         s.delete( syncEvt );
      }

      final JSONObject jsonResult = new JSONObject();

      if( offset != null ) jsonResult.put( "offset",       offset.intValue() );
      if( max >= 0 )       jsonResult.put( "max",          max );
      if( objCount != null )
                           jsonResult.put( "count",        objCount.intValue() );
      // deleted is the size of the fetched page, not a row count reported by the database.
      jsonResult.put( "deleted",      listResult.size() );

      return jsonResult;
   }


}
