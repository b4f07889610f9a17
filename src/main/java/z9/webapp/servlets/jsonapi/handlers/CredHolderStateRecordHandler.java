/*
 * Serves two JSON API routes for CredHolderStateRecord: a paged, sortable list and a single-record
 * lookup keyed by the owning CredHolder. Both resolve the class metadata and check class-level
 * view permission before touching the database through the Session they are given. The list builds
 * a criteria query, narrows it with the restriction enforcer, generic request-parameter filters
 * and an optional controlled-area filter, then trims the fetched page with viewableSublist. When
 * paging is in effect, a second row-count query repeats the same filters. The list replies in JSON
 * by default or as JAXB XML when format=xml; the lookup always replies in JSON.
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
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.json.JSONObject;

import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.annotations.PropertyFilter;
import z9.om.ObjPropertyAuto;
import z9.om.api.list.CredHolderStateRecordListResponse;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.credholder.CredHolder;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.IdBundle;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;
import z9.xml.BaseTypedList;

/**
 * Holds no state of its own; the shared JsonServletCore passed to the constructor supplies the
 * object model, database facade, id parsing and JSON conversion that both routes use.
 */
public final class CredHolderStateRecordHandler extends BaseHandler {

    private static final Logger logger = LogManager.getLogger(CredHolderStateRecordHandler.class);

    public CredHolderStateRecordHandler(@NonNull JsonServletCore core) {
        super(core);
    }

    /**
     * Returns a JSONObject with instanceList, count and, when given, offset and max, or an XML
     * string when format=xml. Steps run in order: metadata and permission, parameter parsing, list
     * query, count query, rendering.
     */
    @JsonMethod("/credHolderStateRecord/list")
    @Operation(summary = "List CredHolderStateRecord", tags = {"CredHolder"})
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameters({
            @Parameter(name = "offset", in = ParameterIn.QUERY, description = "Offset of the first result to return. Defaults to 0 if not present.", schema = @Schema(type = "integer")),
            @Parameter(name = "max", in = ParameterIn.QUERY, description = "Maximum number of results to return", schema = @Schema(type = "integer")),
            @Parameter(name = "order", in = ParameterIn.QUERY, description = "Whether to order ascending or descending", schema = @Schema(type = "string", allowableValues = {"asc", "desc"})),
            @Parameter(name = "inControlledAreaUnid", in = ParameterIn.QUERY, description = "filter result to only include records with inControlledArea=true, and the matching ControlledArea unid", schema = @Schema(type = "integer")),
            @Parameter(name = "inControlledAreaUuid", in = ParameterIn.QUERY, description = "filter result to only include records with inControlledArea=true, and the matching ControlledArea uuid", schema = @Schema(type = "string")),
    })
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", implementation = CredHolderStateRecordListResponse.class))
    })
    Object listCredHolderStateRecord(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
            WebAppRestrictionEnforcer webAppRestrictionEnforcer,
            Session session, List<Runnable> runAfterTransaction
    ) throws Exception {
        Class type = CredHolderStateRecord.class;
        ClassMeta<?> cm = core.objectModel.findByPojoClass(type);
        // The metadata lookup for a compile-time class can only fail if CredHolderStateRecord is
        // missing from the object model, so this is a setup error rather than a client error.
        if (cm == null) throw new IllegalArgumentException("Illegal type parameter: " + type);

        // The class-level check runs before any parameter is parsed, so a caller without view
        // rights gets Forbidden even when its parameters are malformed.
        if (!webAppRestrictionEnforcer.allowViewClass(type)) {
            logger.info(JsonServletCore.logPrefix(webAppAuthenticatedUser) + "listCredHolderStateRecord: !allowViewClass(" + type.getSimpleName() + ")");
            throw new ForbiddenException();
        }

        Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
        Integer max = HTTP.getOptionalIntegerParameter(request, "max", null);
        Integer inControlledAreaUnid = HTTP.getOptionalIntegerParameter(request, "inControlledAreaUnid", null);
        String inControlledAreaUuid = HTTP.getOptionalStringParameter(request, "inControlledAreaUuid", null);
        // The two area filters are mutually exclusive; rejecting both here means at most one of
        // the branches below assigns areaFilter.
        if (inControlledAreaUnid != null && inControlledAreaUuid != null) throw new BadRequestException("Only one of inControlledAreaUnid and inControlledAreaUuid may be specified");

        if (logger.isTraceEnabled())
            logger.trace(String.format("listCredHolderStateRecord: offset=%s max=%s inControlledAreaUnid=%s inControlledAreaUuid=%s", offset, max, inControlledAreaUnid, inControlledAreaUuid));

        // Starts from the enforcer's viewable criteria, so every later restriction only narrows
        // what the caller may already see.
        CriteriaBuilder cb = webAppRestrictionEnforcer.viewableCriteria(
                DbFacade.createCriteriaBuilder(session, cm.getPojoClass()),
                cm.getPojoClass()
        );
        JsonServletCore.applyRestrictionFromParams(core.objectModel, type, request, session, cb, webAppAuthenticatedUser);
        // Kept in a local so the identical Criterion can be added again to the count query; each
        // branch requires inControlledArea=true on the record's credHolderState as well as a
        // matching ControlledArea unid or uuid, reached by a dotted property path.
        Criterion areaFilter = null;
        if (inControlledAreaUnid != null) {
            areaFilter = Restrictions.and(
                    Restrictions.eq(ObjPropertyAuto.CredHolderStateRecord.credHolderState.propertyName + "." + ObjPropertyAuto.CredState.controlledArea.propertyName + "." + ObjPropertyAuto.ControlledArea.unid.propertyName, inControlledAreaUnid),
                    Restrictions.eq(ObjPropertyAuto.CredHolderStateRecord.credHolderState.propertyName + "." + ObjPropertyAuto.CredState.inControlledArea.propertyName, true)
            );
        }
        if (inControlledAreaUuid != null) {
            areaFilter = Restrictions.and(
                    Restrictions.eq(ObjPropertyAuto.CredHolderStateRecord.credHolderState.propertyName + "." + ObjPropertyAuto.CredState.controlledArea.propertyName + "." + ObjPropertyAuto.ControlledArea.uuid.propertyName, inControlledAreaUuid),
                    Restrictions.eq(ObjPropertyAuto.CredHolderStateRecord.credHolderState.propertyName + "." + ObjPropertyAuto.CredState.inControlledArea.propertyName, true)
            );
        }
        if (areaFilter != null) cb.add(areaFilter);
        // Paging is applied only to this list query; the count query below builds fresh criteria
        // so it carries neither offset, limit nor order.
        if (offset != null) cb.setFirstResult(offset);
        if (max != null && max >= 0) cb.setMaxResults(max);
        // Only the exact value "desc" sorts descending; a missing order parameter or any other
        // value, such as "DESC", sorts ascending.
        boolean asc = !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");
        String sort = HTTP.getOptionalStringParameter(request, "sort", "unid");
        // The sort column defaults to unid, and its collation is chosen from the class, the sort
        // property and the request's language.
        cb.getCriteria().addOrder(DbFacade.order(sort, asc, DbFacade.collation(cm.getPojoClass(), sort, session, core.getLanguage(request, webAppAuthenticatedUser))));
        if (logger.isTraceEnabled()) logger.trace(JsonServletCore.logPrefix(webAppAuthenticatedUser) + "getAll: sort=" + sort + " asc=" + asc);
        // viewableSublist runs on the page already fetched, after the database has applied offset
        // and max.
        List listResult = webAppRestrictionEnforcer.viewableSublist(cb.list());

        // get total rowCount
        final Long objCount;
        // A separate row-count query runs only when paging is in effect (non-zero offset or any
        // max, even a negative one). It takes the list's filters, without paging or order.
        if ((offset != null && offset != 0) || max != null) {
            final CriteriaBuilder countCb = webAppRestrictionEnforcer.viewableCriteria(
                    DbFacade.createCriteriaBuilder(session, cm.getPojoClass()),
                    cm.getPojoClass()
            );
            JsonServletCore.applyRestrictionFromParams(core.objectModel, type, request, session, countCb, webAppAuthenticatedUser);
            if (areaFilter != null) countCb.add(areaFilter);
            // The rowCount projection returns one Number, which is widened to long. Example:
            // offset=20, max=10 returns at most 10 rows in instanceList while count reports every
            // matching row.
            objCount = ((Number) countCb.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
        } else {
            // Without paging the list holds every match, so its size serves as the count; for
            // example, offset=0 with no max skips the extra query.
            objCount = (long) listResult.size();
        }

        String format = HTTP.getOptionalStringParameter(request, "format", null);
        if (NullSafe.equals(format, "xml")) {
            // The XML form wraps the rows in the type's BaseTypedList subclass, built through its
            // no-argument constructor, and carries no offset, max or count.
            final Class<? extends BaseTypedList> typedListClass = core.objectModel.getTypedListClass(type);
            if (typedListClass == null) throw new RuntimeException("No BaseTypedList subclass for: " + type);
            final BaseTypedList typedList = typedListClass.getDeclaredConstructor().newInstance();
            //noinspection unchecked
            typedList.getList().addAll(listResult);
            return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null,
                    ObjectModel.NO_NAMESPACE_URI,
                    webAppRestrictionEnforcer.getObjectModelRestrictionEnforcer());

        } else {
            JSONObject jsonResult = new JSONObject();
            // offset is echoed whenever it was supplied, but max only when it is non-negative,
            // matching the condition under which it limited the query.
            if (offset != null) jsonResult.put("offset", offset);
            if (max != null && max >= 0) jsonResult.put("max", max);
            if (objCount != null) jsonResult.put("count", objCount.intValue());
            // An optional propertyFilter parameter is converted to the PropertyFilter enum and
            // handed to toJson along with the enforcer.
            PropertyFilter pf = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
            jsonResult.put("instanceList", core.toJson(listResult, webAppRestrictionEnforcer, pf));
            return jsonResult;
        }
    }

    /**
     * The id path parameter names a CredHolder, not a record; the reply is a JSONObject whose
     * instance holds that holder's state record.
     */
    @JsonMethod("/credHolderStateRecord/show")
    @Operation(summary = "Show CredHolderStateRecord", tags = {"CredHolder"})
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the CredHolder", required = true, schema = @Schema(type = "string"))
    @ApiResponse(responseCode = "200", description = "OK", content = {
            @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
                    @StringToClassMapItem(key = "instance", value = CredHolderStateRecord.class)
            }))
    })
    Object showCredHolderStateRecord(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser,
                       WebAppRestrictionEnforcer webAppRestrictionEnforcer,
                       Session session, List<Runnable> runAfterTransaction
    ) throws Exception {

        ClassMeta<?> cm = core.objectModel.findByPojoClass(CredHolderStateRecord.class);
        // As in the list route, a missing metadata entry is a setup error, so this fails with a
        // bare RuntimeException rather than a client error.
        if (cm == null) throw new RuntimeException();

        if (!webAppRestrictionEnforcer.allowViewClass(CredHolderStateRecord.class)) {
            logger.info(JsonServletCore.logPrefix(webAppAuthenticatedUser) + "showCredHolderStateRecord: !allowViewClass(" + CredHolderStateRecord.class.getSimpleName() + ")");
            throw new ForbiddenException();
        }

        // The id is resolved against CredHolder; an unknown holder yields NotFound before any
        // state record is read.
        IdBundle bundle = core.getIdBundle(CredHolder.class, request);
        CredHolder credHolder = JsonServletCore.getByIdBundle(CredHolder.class, bundle, session);
        if (credHolder == null) throw new NotFoundException();
        // Permission is checked twice: the class-level check above, then view rights on this
        // particular holder.
        if (!webAppRestrictionEnforcer.allowView(credHolder)) {
            logger.info(JsonServletCore.logPrefix(webAppAuthenticatedUser) + "showCredHolderStateRecord: !allowView(credHolder)");
            throw new ForbiddenException();
        }

        CredHolderStateRecord credHolderStateRecord = core.dbFacade.getCredHolderStateRecord(session, credHolder);
        // A holder with no stored record still gets an instance: a new, unsaved record linked to
        // the holder, so callers never see NotFound for a known holder.
        if (credHolderStateRecord == null) {
            credHolderStateRecord = new CredHolderStateRecord();
            credHolderStateRecord.setCredHolder(credHolder);
        }

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("instance", core.toJson(credHolderStateRecord, webAppRestrictionEnforcer));
        return jsonResult;
    }

}
