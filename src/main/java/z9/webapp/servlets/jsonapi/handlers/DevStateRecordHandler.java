/*
 * Serves three JSON API endpoints for DevStateRecord: list, show and update. The list endpoint
 * takes records from the in-memory DevStateRecordCache when the request has no paging and the
 * cache can evaluate the parsed restriction. Otherwise it builds a database criteria query with
 * paging and sort. It then works out a total count and renders the result as XML or JSON. Show and
 * update both resolve a Dev from the request's id bundle and require view permission on it. Update
 * also needs an admin role, and it turns the request parameters into state deltas that it applies
 * inside a transaction. Both return the dev's record, or a new record bound to that dev when none
 * is found.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.json.JSONObject;

import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.db.DevStateRecordCache;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.db.devstatedelta.DevAspectStateDeltas;
import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.annotations.Community;
import z9.meta.annotations.PropertyFilter;
import z9.om.api.list.DevStateRecordListResponse;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.DevTypeRestriction;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.state.DevStateRecord;
import z9.util.HTTP;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.IdBundle;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webapp.servlets.jsonapi.ParsedRestrictionParams;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;
import z9.xml.BaseTypedList;

/**
 * The only field here is the logger; the shared core comes from BaseHandler, and every endpoint
 * gets its request, user, enforcer, Hibernate session and callback list as arguments on each call.
 */
public final class DevStateRecordHandler extends BaseHandler {

	private static final Logger logger = LogManager.getLogger(DevStateRecordHandler.class);

	public DevStateRecordHandler(@NonNull JsonServletCore core) {
		super(core);
	}

	@Community
	@JsonMethod("/devStateRecord/list")
	@Operation(summary= "List DevStateRecord", tags= "DevState")
	@SecurityRequirement(name= "APIKeyAuth")
	@Parameters({
			@Parameter(name= "offset", in= ParameterIn.QUERY, description= "Offset of the first result to return. Defaults to 0 if not present.", schema= @Schema(type= "integer")),
			@Parameter(name= "max", in= ParameterIn.QUERY, description= "Maximum number of results to return", schema= @Schema(type= "integer")),
			@Parameter(name= "order", in= ParameterIn.QUERY, description= "Whether to order ascending or descending", schema= @Schema(type= "string", allowableValues= { "asc", "desc"})),

			@Parameter(name= "devModRestriction.devMods", in= ParameterIn.QUERY, style= ParameterStyle.FORM, explode= Explode.TRUE,
				description= "DevModRestriction DevMod value(s)", schema= @Schema(type= "array", implementation= z9.om.dev.DevMod.class)),
			@Parameter(name= "devUseRestriction.devUses", in= ParameterIn.QUERY, style= ParameterStyle.FORM, explode= Explode.TRUE,
				description= "DevUseRestriction DevUse value(s)", schema= @Schema(type= "array", implementation= z9.om.dev.DevUse.class)),
			@Parameter(name= "devTypeRestriction.devTypes", in= ParameterIn.QUERY, style= ParameterStyle.FORM, explode= Explode.TRUE,
				description= "DevTypeRestriction DevType value(s)", schema= @Schema(type= "array", implementation= z9.om.dev.DevType.class)),
			@Parameter(name= "devSubTypeRestriction.devSubTypes", in= ParameterIn.QUERY, style= ParameterStyle.FORM, explode= Explode.TRUE,
				description= "DevSubTypeRestriction DevSubType value(s)", schema= @Schema(type= "array", implementation= z9.om.dev.DevSubType.class)),
			@Parameter(name= "specificDevRestriction.devs", in= ParameterIn.QUERY, style= ParameterStyle.FORM, explode= Explode.TRUE,
				description= "SpecificDevRestriction Dev unid value(s)", schema= @Schema(type= "array", implementation= Integer.class)),
	})
	@ApiResponse(responseCode= "200", description= "OK",
	content= @Content(mediaType= "application/json",
		schema= @Schema(type= "object", implementation= DevStateRecordListResponse.class)))
	Object listDevStateRecord(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		// The one class is used for the model lookup, the permission checks, the criteria and the
		// XML typed-list lookup, so all of them refer to the same type.
		final Class<?> domainClass= DevStateRecord.class;
		ClassMeta classMeta= core.objectModel.findByPojoClass(domainClass);
		if (classMeta == null)
			throw new IllegalArgumentException("Illegal type parameter: "+ domainClass);

		// This class-level check runs before any parameter is read, so a caller without view
		// rights gets ForbiddenException before the cache or the database is touched.
		if (!enforcer.allowViewClass(domainClass)) {
			logger.info(JsonServletCore.logPrefix(user) +"getAllOfType: !allowViewClass("+ domainClass.getSimpleName() +")");
			throw new ForbiddenException();
		}

		Integer offset= HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
		// No sign check is made on max: a negative value such as -1 sets no query limit and is
		// left out of the JSON, but because it is non-null it still skips the cache and forces the
		// separate count query.
		Integer max= HTTP.getOptionalIntegerParameter(request, "max", null);
		// devType is a single-type filter applied on top of the parsed restriction, in different
		// ways on the cache path and on the database path.
		String devTypeStr= HTTP.getOptionalStringParameter(request, "devType", null);
		if (logger.isTraceEnabled())
			logger.trace(String.format("getAll(%s) offset=%s max=%s", domainClass, offset, max));

		// The parsed generalDevRestriction decides below whether the cache can serve the request,
		// and the same parsed object is applied again to both the list criteria and the count
		// criteria.
		ParsedRestrictionParams parsedRestrictionParams= JsonServletCore.createRestrictionFromParams(core.objectModel, domainClass, request, session, user);

		List<DevStateRecord> listResult;
		// The cache is used only when all four conditions hold; for example offset=0 with no max
		// still goes to the database, because offset is non-null even though it skips nothing.
		if (
				core.daemonGlobals.devStateRecordCache != null &&
				DevStateRecordCache.canEvaluate(parsedRestrictionParams.generalDevRestriction) &&
				offset == null &&
				max == null
		) {
			if (logger.isTraceEnabled())
				logger.trace(JsonServletCore.logPrefix(user) +"listDevStateRecord: cache hit: "+
					((parsedRestrictionParams.generalDevRestriction == null || parsedRestrictionParams.generalDevRestriction.isEmpty()) ?
					"all" : Logging.generalDevRestrictionToString(parsedRestrictionParams.generalDevRestriction)));
			// On the cache path, devType is merged into the restriction itself, and a restriction
			// is created first if the parse left it null. Changing parsedRestrictionParams here
			// cannot affect the count, because this path requires offset and max to be null, and
			// the count is then simply the list size.
			if (devTypeStr != null) {
				DevType devType= JsonServletCore.toDevType(devTypeStr);
				if (logger.isTraceEnabled())
					logger.trace(JsonServletCore.logPrefix(user) +"listDevStateRecord: devType="+ devType);
				if (parsedRestrictionParams.generalDevRestriction == null)
					parsedRestrictionParams.generalDevRestriction= new GeneralDevRestriction();
				parsedRestrictionParams.generalDevRestriction.setDevTypeRestriction(
					new DevTypeRestriction(new DevType[] { devType }));
			}
			// The cache is not filtered by permissions, so viewableSublist removes records this
			// user may not see after the fetch.
			listResult= enforcer.viewableSublist(core.daemonGlobals.devStateRecordCache.getAll(parsedRestrictionParams.generalDevRestriction));
		} else {
			if (logger.isTraceEnabled())
				logger.trace(JsonServletCore.logPrefix(user) +"listDevStateRecord: cache miss: generalDevRestriction="+
					Logging.generalDevRestrictionToString(parsedRestrictionParams.generalDevRestriction) +" offest="+ offset +" max="+ max);
			// Viewable-row limits are applied to the criteria first and the request restriction
			// after them; the database path also passes the rows through viewableSublist below.
			CriteriaBuilder criteriaBuilder= enforcer.viewableCriteria(DbFacade.createCriteriaBuilder(session, classMeta.getPojoClass()), classMeta.getPojoClass());
			JsonServletCore.applyRestrictionFromParams(domainClass, parsedRestrictionParams, session, criteriaBuilder);
			if (offset != null)
				criteriaBuilder.setFirstResult(offset);
			// A negative max is ignored here, so the query is unbounded.
			if (max != null && max >= 0)
				criteriaBuilder.setMaxResults(max);
			if (devTypeStr != null) {
				DevType devType= JsonServletCore.toDevType(devTypeStr);
				if (logger.isTraceEnabled())
					logger.trace(JsonServletCore.logPrefix(user) +"listDevStateRecord: devType="+ devType);
				DbFacade.devTypeCriteria_DevStateRecord(criteriaBuilder, devType);
			}

			// Sorting is ascending unless order is exactly "desc"; "DESC" or a missing value both
			// give ascending order.
			boolean asc= !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");
			String sort= HTTP.getOptionalStringParameter(request, "sort", "unid");
			// sort defaults to unid, and the collation is chosen from the sort property and the
			// language resolved for this request and user.
			criteriaBuilder.getCriteria().addOrder(DbFacade.order(sort, asc, DbFacade.collation(classMeta.getPojoClass(), sort, session, core.getLanguage(request, user))));
			if (logger.isTraceEnabled())
				logger.trace(JsonServletCore.logPrefix(user) +"getAll: sort="+ sort +" asc="+ asc);
			@SuppressWarnings("unchecked")
			List<DevStateRecord> tmp= criteriaBuilder.list();
			listResult= enforcer.viewableSublist(tmp);
		}

		// Count
		Long objCount;
		// A separate count query runs only when paging could have shortened the list: a non-zero
		// offset or any max. Otherwise the count is the size of the returned list. For example,
		// offset=0 with no max counts the list, while offset=20 runs the rowCount query. The count
		// query is built from viewableCriteria plus the parsed restriction and the devType filter,
		// as the list query is.
		if (((offset != null && offset != 0) || max != null)) {
			CriteriaBuilder criteriaBuilder= enforcer.viewableCriteria(DbFacade.createCriteriaBuilder(session, classMeta.getPojoClass()), classMeta.getPojoClass());
			JsonServletCore.applyRestrictionFromParams(domainClass, parsedRestrictionParams, session, criteriaBuilder);
			if (devTypeStr != null) {
				DevType devType= JsonServletCore.toDevType(devTypeStr);
				if (logger.isTraceEnabled())
					logger.trace(JsonServletCore.logPrefix(user) +"listDevStateRecord: devType="+ devType);
				DbFacade.devTypeCriteria_DevStateRecord(criteriaBuilder, devType);
			}

			// The rowCount projection carries the same restriction and devType filter as the list,
			// but no offset, limit or order, so it counts every matching row.
			objCount= ((Number) criteriaBuilder.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
		} else {
			// Without paging, the count equals the size of the list after permission filtering.
			objCount= (long) listResult.size();
		}

		String format= HTTP.getOptionalStringParameter(request, "format", null);
		// Only format=xml gives an XML string; any other value or a missing format gives JSON.
		if (NullSafe.equals(format, "xml")) {
			final Class<? extends BaseTypedList> typedListClass= core.objectModel.getTypedListClass(domainClass);
			if (typedListClass == null)
				throw new RuntimeException("No BaseTypedList subclass for: "+ domainClass);
			// Building the typed list needs a public no-argument constructor, since it is called
			// through reflection.
			BaseTypedList typedList= typedListClass.getDeclaredConstructor().newInstance();
			typedList.getList().addAll(listResult);
			return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null,
				ObjectModel.NO_NAMESPACE_URI, enforcer.getObjectModelRestrictionEnforcer());
		} else {
			JSONObject jsonResult= new JSONObject();
			// The JSON echoes offset and any non-negative max. count is always set, since both
			// count branches assign it, and intValue truncates counts beyond int range.
			if (offset != null)
				jsonResult.put("offset", offset);
			if (max != null && max >= 0)
				jsonResult.put("max", max);
			if (objCount != null)
				jsonResult.put("count", objCount.intValue());
			PropertyFilter propertyFilter= JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
			jsonResult.put("instanceList", core.toJson(listResult, enforcer, propertyFilter));
			return jsonResult;
		}
	}

	@Community
	@JsonMethod("/devStateRecord/show")
	Object showDevStateRecord(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		ClassMeta classMeta= core.objectModel.findByPojoClass(DevStateRecord.class);
		if (classMeta == null)
			throw new RuntimeException();

		if (!enforcer.allowViewClass(DevStateRecord.class)) {
			logger.info(JsonServletCore.logPrefix(user) +"showDevStateRecord: !allowViewClass(DevStateRecord)");
			throw new ForbiddenException();
		}

		// The Dev is found from the request's id bundle; a missing Dev gives NotFoundException,
		// and a Dev the user cannot view gives ForbiddenException.
		IdBundle idBundle= core.getIdBundle(Dev.class, request);
		Dev dev= JsonServletCore.getByIdBundle(Dev.class, idBundle, session);
		if (dev == null)
			throw new NotFoundException();
		if (!enforcer.allowView(dev)) {
			logger.info(JsonServletCore.logPrefix(user) +"showDevStateRecord: !allowView(dev)");
			throw new ForbiddenException();
		}

		// When no record is stored, the code builds a new one bound to the dev and does not save
		// it, so the response always contains an instance.
		DevStateRecord devStateRecord= core.dbFacade.getDevStateRecord(session, dev);
		if (devStateRecord == null) {
			devStateRecord= new DevStateRecord();
			devStateRecord.setDev(dev);
		}

		PropertyFilter propertyFilter= JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		JSONObject jsonResult= new JSONObject();
		jsonResult.put("instance", core.toJson(devStateRecord, enforcer, propertyFilter));
		return jsonResult;
	}

	@JsonMethod("/devStateRecord/update")
	Object updateDevStateRecord(HttpServletRequest request, WebAppAuthenticatedUser user, WebAppRestrictionEnforcer enforcer, Session session, List<Runnable> callbacks) throws Exception {
		ClassMeta classMeta= core.objectModel.findByPojoClass(DevStateRecord.class);
		if (classMeta == null)
			throw new RuntimeException();

		// The admin-role check runs before the form data is parsed, so an unauthorised caller's
		// body is never read.
		enforcer.verifyAuthorization(AppPrivRole.ANY_ADMIN);
		Map<String, Object> params= JsonServletCore.parseAnyFormData(request, user);

		if (!enforcer.allowViewClass(DevStateRecord.class)) {
			logger.info(JsonServletCore.logPrefix(user) +"updateDevStateRecord: !allowViewClass(DevStateRecord)");
			throw new ForbiddenException();
		}

		IdBundle idBundle= core.getIdBundle(Dev.class, request);
		Dev dev= JsonServletCore.getByIdBundle(Dev.class, idBundle, session);
		if (dev == null)
			throw new NotFoundException();
		if (!enforcer.allowView(dev)) {
			logger.info(JsonServletCore.logPrefix(user) +"updateDevStateRecord: !allowView(dev)");
			throw new ForbiddenException();
		}

		// Deltas are collected from two sources into one object: first the parsed form data, then
		// the request parameter map with its single-value entries turned into strings.
		DevAspectStateDeltas deltas= new DevAspectStateDeltas();
		core.objectModel_ApiOnly.uriForm().applyParamsAsDelta(deltas, params, session);
		Map<String, String> paramsMapString= HTTP.convertSingletonsToStrings(request.getParameterMap());
		core.objectModel_ApiOnly.uriForm().applyParamsAsDelta(deltas, paramsMapString, session);

		// Each delta is logged, and a transaction is opened only when there is something to
		// change; with no deltas, nothing is written to the database.
		if (!deltas.getDeltas().isEmpty()) {
			for(DevAspectStateDelta delta : deltas.getDeltas()) {
				logger.info(JsonServletCore.logPrefix(user) +"updateDevStateRecord: "+ delta);
			}

			DbFacade.beginTransactionIfNotActive(session);
			core.dbFacade.changeDevAspectState("updateDevStateRecord: ", session, dev, deltas.getDeltas().toArray(new DevAspectStateDelta[0]));
		} else {
			// The user didn't submit any values to be changed
			logger.info(JsonServletCore.logPrefix(user) +"updateDevStateRecord: 0 deltas");
		}

		// The record is read again after the change, so the response shows the deltas that were
		// just applied.
		DevStateRecord devStateRecord= core.dbFacade.getDevStateRecord(session, dev);
		if (devStateRecord == null) {
			devStateRecord= new DevStateRecord();
			devStateRecord.setDev(dev);
		}

		JSONObject jsonResult= new JSONObject();
		// Unlike show, this response ignores any propertyFilter parameter.
		jsonResult.put("instance", core.toJson(devStateRecord, enforcer));
		return jsonResult;
	}

}
