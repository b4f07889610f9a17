/*
 * Serves two read-only JSON routes for cred state records: a filtered, paged list and a show keyed
 * by cred id. The list checks that the class is registered and viewable, then reads paging, area
 * and sort parameters. It builds a Hibernate criteria query starting from the enforcer's viewable
 * criteria and runs it. The rows go through viewableSublist, a count is worked out, and the reply
 * is rendered as JSON or, on request, XML. Show resolves the Cred from the path id, checks view
 * rights on that cred and returns its state record. When no stored record exists, show returns a
 * new unsaved one instead.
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
import z9.om.api.list.CredStateRecordListResponse;
import z9.om.cred.Cred;
import z9.om.cred.state.CredStateRecord;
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

public final class CredStateRecordHandler extends BaseHandler {

    /**
     * Logs permission denials at info level and the parsed parameters and sort choice at trace
     * level.
     */
    private static final Logger logger = LogManager.getLogger(CredStateRecordHandler.class);

    public CredStateRecordHandler(@NonNull JsonServletCore core) {
        super(core);
    }

    /**
     * Written out here rather than delegated, so it can add the controlled-area filter to the
     * usual paging, sort and restriction handling.
     */
    @JsonMethod("/credStateRecord/list")
    @Operation(summary = "List CredStateRecord", tags = { "Cred" })
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameters({
            @Parameter(name = "offset", in = ParameterIn.QUERY, description = "Offset of the first result to return. Defaults to 0 if not present.", schema = @Schema(type = "integer")),
            @Parameter(name = "max", in = ParameterIn.QUERY, description = "Maximum number of results to return", schema = @Schema(type = "integer")),
            @Parameter(name = "order", in = ParameterIn.QUERY, description = "Whether to order ascending or descending", schema = @Schema(type = "string", allowableValues = { "asc", "desc" })),
            @Parameter(name = "inControlledAreaUnid", in = ParameterIn.QUERY, description = "filter result to only include records with inControlledArea=true, and the matching ControlledArea unid", schema = @Schema(type = "integer")),
            @Parameter(name = "inControlledAreaUuid", in = ParameterIn.QUERY, description = "filter result to only include records with inControlledArea=true, and the matching ControlledArea uuid", schema = @Schema(type = "string")),
        })
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", implementation = CredStateRecordListResponse.class)))
    Object listCredStateRecord(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        final Class domainClass = CredStateRecord.class;

        // A null ClassMeta means the type is not registered in the object model; that is reported
        // before any permission check runs.
        final ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
        if (cm == null) {
            throw new IllegalArgumentException("Illegal type parameter: " + domainClass);
        }

        // Class-level check comes first, so a user without view rights on CredStateRecord gets 403
        // whatever filters are sent.
        if (!enforcer.allowViewClass(domainClass)) {
            logger.info(JsonServletCore.logPrefix(user) + "listCredStateRecord: !allowViewClass(" + domainClass.getSimpleName() + ")");
            throw new ForbiddenException();
        }

        // offset must be non-negative if present, while max accepts any integer. A negative max is
        // later left off both the query limit and the reply.
        final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
        final Integer max = HTTP.getOptionalIntegerParameter(request, "max", null);
        final Integer inControlledAreaUnid = HTTP.getOptionalIntegerParameter(request, "inControlledAreaUnid", null);
        final String inControlledAreaUuid = HTTP.getOptionalStringParameter(request, "inControlledAreaUuid", null);
        // The two area filters exclude each other. For example, inControlledAreaUnid=5 together
        // with inControlledAreaUuid=x gives 400 before any query runs.
        if (inControlledAreaUnid != null && inControlledAreaUuid != null) {
            throw new BadRequestException("Only one of " + "inControlledAreaUnid" + " and " + "inControlledAreaUuid" + " may be specified");
        }

        // Guarded so the format call is skipped unless trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("listCredStateRecord: offset=%s max=%s inControlledAreaUnid=%s inControlledAreaUuid=%s",
                    offset, max, inControlledAreaUnid, inControlledAreaUuid));
        }

        // Starts from the enforcer's viewable criteria, so the query is already limited for this
        // user. Filters taken from the request parameters are then added on top.
        CriteriaBuilder criteriaBuilder = enforcer.viewableCriteria(DbFacade.createCriteriaBuilder(session, cm.getPojoClass()), cm.getPojoClass());
        JsonServletCore.applyRestrictionFromParams(core.objectModel, domainClass, request, session, criteriaBuilder, user);

        // Kept in a variable so the same Criterion can be added to both the list query and the
        // count query.
        Criterion areaFilter = null;
        // Both conditions must hold: the record's credState must reference the area with this
        // unid, and credState.inControlledArea must be true. A record that references the area but
        // has inControlledArea false is left out.
        if (inControlledAreaUnid != null) {
            areaFilter = Restrictions.and(
                    Restrictions.eq(z9.om.ObjPropertyAuto.CredStateRecord.credState.propertyName + "."
                                    + z9.om.ObjPropertyAuto.CredState.controlledArea.propertyName + "."
                                    + z9.om.ObjPropertyAuto.ControlledArea.unid.propertyName,
                            inControlledAreaUnid),
                    Restrictions.eq(z9.om.ObjPropertyAuto.CredStateRecord.credState.propertyName + "."
                            + z9.om.ObjPropertyAuto.CredState.inControlledArea.propertyName, true));
        }
        // Same filter keyed by the area's uuid. Because the two ids were rejected together above,
        // at most one branch assigns areaFilter.
        if (inControlledAreaUuid != null) {
            areaFilter = Restrictions.and(
                    Restrictions.eq(z9.om.ObjPropertyAuto.CredStateRecord.credState.propertyName + "."
                                    + z9.om.ObjPropertyAuto.CredState.controlledArea.propertyName + "."
                                    + z9.om.ObjPropertyAuto.ControlledArea.uuid.propertyName,
                            inControlledAreaUuid),
                    Restrictions.eq(z9.om.ObjPropertyAuto.CredStateRecord.credState.propertyName + "."
                            + z9.om.ObjPropertyAuto.CredState.inControlledArea.propertyName, true));
        }
        if (areaFilter != null)
            criteriaBuilder.add(areaFilter);

        if (offset != null)
            criteriaBuilder.setFirstResult(offset);
        // A negative max skips the limit entirely, so max=-1 returns every matching row.
        if (max != null && max >= 0)
            criteriaBuilder.setMaxResults(max);

        // Ascending unless order equals desc; a missing order or any other value, such as asc,
        // sorts ascending.
        final boolean asc = !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");

        // sort names the property to order by and defaults to unid. The collation is picked for
        // that property and the request's language.
        final String sort = HTTP.getOptionalStringParameter(request, "sort", "unid");
        criteriaBuilder.getCriteria().addOrder(DbFacade.order(sort, asc, DbFacade.collation(cm.getPojoClass(), sort, session, core.getLanguage(request, user))));

        if (logger.isTraceEnabled()) {
            logger.trace(JsonServletCore.logPrefix(user) + "getAll: sort=" + sort + " asc=" + asc);
        }

        // Query results pass through viewableSublist before use. The list it returns is what gets
        // rendered, and it is also what gets counted when there is no paging.
        List listResult = enforcer.viewableSublist(criteriaBuilder.list());

        Long objCount;
        // With paging, count comes from a separate rowCount query, so it is the total rather than
        // the page size. For example, offset=20 max=10 returns at most 10 instances while count
        // reports the query total. Any non-null max, even a negative one, takes this path. The
        // count query takes the list's filters, without paging or order.
        if ((offset != null && offset != 0) || max != null) {
            // A fresh builder is needed because the list builder already carries first-result,
            // max-results and order settings. A rowCount projection must not inherit those.
            CriteriaBuilder countCriteriaBuilder = enforcer.viewableCriteria(DbFacade.createCriteriaBuilder(session, cm.getPojoClass()), cm.getPojoClass());
            JsonServletCore.applyRestrictionFromParams(core.objectModel, domainClass, request, session, countCriteriaBuilder, user);
            if (areaFilter != null)
                countCriteriaBuilder.add(areaFilter);
            // uniqueResult yields a Number, widened here through longValue.
            objCount = ((Number) countCriteriaBuilder.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
        } else {
            // Without paging (offset absent or 0, and max absent), count is simply the size of the
            // rendered list.
            objCount = (long) listResult.size();
        }

        // format=xml makes the reply an XML string of the typed list; offset, max and count are
        // not part of that output.
        String format = HTTP.getOptionalStringParameter(request, "format", null);
        if (NullSafe.equals(format, "xml")) {
            // The XML root is the BaseTypedList subclass registered for the domain class; without
            // one the request fails with a RuntimeException.
            Class<? extends BaseTypedList> typedListClass = core.objectModel.getTypedListClass(domainClass);
            if (typedListClass == null)
                throw new RuntimeException("No BaseTypedList subclass for: " + domainClass);

            BaseTypedList typedList;
            // Reflective creation throws if the subclass has no accessible no-arg constructor.
            typedList = typedListClass.getDeclaredConstructor().newInstance();
            //noinspection unchecked
            typedList.getList().addAll(listResult);
            // The XML is written with the enforcer's object-model restrictions applied.
            return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null, ObjectModel.NO_NAMESPACE_URI, enforcer.getObjectModelRestrictionEnforcer());
        }
        JSONObject jsonResult = new JSONObject();
        // offset and max are echoed only when they were given, and max only when it is not
        // negative; count is sent as an int.
        if (offset != null)
            jsonResult.put("offset", offset);
        if (max != null && max >= 0)
            jsonResult.put("max", max);
        if (objCount != null)
            jsonResult.put("count", objCount.intValue());

        // propertyFilter is parsed by name into the PropertyFilter enum and passed to toJson along
        // with the records.
        PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
        jsonResult.put("instanceList", core.toJson(listResult, enforcer, propertyFilter));
        return jsonResult;
    }

    /**
     * The path id identifies the Cred, not the record; the record is then looked up from its cred.
     */
    @JsonMethod("/credStateRecord/show")
    @Operation(summary = "Show CredStateRecord", tags = { "Cred" })
    @SecurityRequirement(name = "APIKeyAuth")
    @Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Cred", required = true, schema = @Schema(type = "string"))
    @ApiResponse(
        responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = @StringToClassMapItem(key = "instance", value = CredStateRecord.class))))
    Object showCredStateRecord(
            HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks)
            throws Exception {
        // Fails with a bare RuntimeException if CredStateRecord is not registered in the object
        // model.
        final ClassMeta cm = core.objectModel.findByPojoClass(CredStateRecord.class);
        if (cm == null) {
            throw new RuntimeException();
        }

        if (!enforcer.allowViewClass(CredStateRecord.class)) {
            logger.info(JsonServletCore.logPrefix(user) + "showCredStateRecord: !allowViewClass(" + "CredStateRecord" + ")");
            throw new ForbiddenException();
        }

        // The id path value is resolved as a Cred id, either a numeric unid or a UUID.
        final IdBundle idBundle = core.getIdBundle(Cred.class, request);
        final Cred cred = JsonServletCore.getByIdBundle(Cred.class, idBundle, session);
        // An unknown cred gives 404.
        if (cred == null) {
            throw new NotFoundException();
        }

        // The cred itself must also pass allowView, so class-level view rights on CredStateRecord
        // alone are not enough.
        if (!enforcer.allowView(cred)) {
            logger.info(JsonServletCore.logPrefix(user) + "showCredStateRecord: !allowView(cred)");
            throw new ForbiddenException();
        }

        // A cred with no stored state record still gets a 200 reply. An unsaved CredStateRecord
        // holding only the cred is built and serialized, rather than a 404.
        CredStateRecord credStateRecord = core.dbFacade.getCredStateRecord(session, cred);
        if (credStateRecord == null) {
            credStateRecord = new CredStateRecord();
            credStateRecord.setCred(cred);
        }

        JSONObject jsonResult = new JSONObject();
        // Wrapped under instance, matching the documented response schema.
        jsonResult.put("instance", core.toJson(credStateRecord, enforcer));
        return jsonResult;
    }
}
