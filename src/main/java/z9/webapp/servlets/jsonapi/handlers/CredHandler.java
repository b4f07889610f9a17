/*
 * Serves the JSON API endpoints for Cred records: listing, searching, the standard
 * create/read/update/delete calls, sharing a cred with its holder, and assigning or unassigning a
 * cred to a CredHolder. List and search build a Hibernate criteria narrowed by the restriction
 * enforcer, then apply paging and sorting and fetch a page. When paging is requested they build a
 * second, separate count query. The page is rendered as CSV (list only), XML, or JSON. Share,
 * assign and unassign each resolve one cred from the request's id bundle and check class-level
 * then instance-level permission before acting. Assign and unassign change holder, enabled flag
 * and disabled reason, and record an event in the same session.
 */
package z9.webapp.servlets.jsonapi.handlers;

import au.com.bytecode.opencsv.CSVWriter;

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

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.json.JSONObject;

import z9.brand.BrandedHooksSingleton;
import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.messaging.CredHolderMessagingException;
import z9.messaging.CredHolderMessagingFacade;
import z9.messaging.CredHolderMessagingResult;
import z9.meta.ClassMeta;
import z9.meta.CsvObjectModelProjection;
import z9.meta.ObjectModel;
import z9.meta.annotations.Community;
import z9.meta.annotations.PropertyFilter;
import z9.om.ObjPropertyAuto;
import z9.om.api.CredShareResult;
import z9.om.api.list.CredListResponse;
import z9.om.cred.Cred;
import z9.om.cred.CredDisabledReason;
import z9.om.cred.CredLifecycle;
import z9.om.cred.priv.PrivType;
import z9.om.credholder.CredHolder;
import z9.om.evt.EvtCode;
import z9.presentation.csv.CSVImportExportFormat;
import z9.report.ImportExportFormatMgr;
import z9.tools.Z9Export;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.IdBundle;
import z9.webapp.servlets.jsonapi.InputStreamResult;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;
import z9.xml.BaseTypedList;
import z9.xml.CredHolderRef;
import z9.xml.CredRef;

/**
 * Each endpoint method takes the request, the authenticated user, the restriction enforcer and the
 * Hibernate session, plus a list c that is only passed on to the CRUD delegate or to listCred.
 */
public final class CredHandler extends BaseHandler {
	private static final Logger logger = LogManager.getLogger(CredHandler.class);

	/**
	 * Receives the generic CRUD calls (show, create, save, edit, update, delete, import), always
	 * with Cred.class as the type.
	 */
	private final JsonApiCrudOps crud;

	public CredHandler(@NonNull JsonServletCore core, @NonNull JsonApiCrudOps crud) {
		super(core);

		this.crud = crud;
	}

	/**
	 * Returns a page of Cred rows the caller may view, as CSV, XML or JSON depending on the format
	 * parameter. The count it reports is the full match count when paging is active, otherwise the
	 * page size.
	 */
	@Community
	@JsonMethod("/cred/list")
	@Operation(summary = "List Cred", tags = { "Cred" })
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameters({ @Parameter(name = "offset", in = ParameterIn.QUERY, description = "Offset of the first result to return. Defaults to 0 if not present.", schema = @Schema(type = "integer")),
			@Parameter(name = "max", in = ParameterIn.QUERY, description = "Maximum number of results to return", schema = @Schema(type = "integer")),
			@Parameter(name = "order", in = ParameterIn.QUERY, description = "Whether to order ascending or descending", schema = @Schema(type = "string", allowableValues = { "asc", "desc" })),
			@Parameter(name = "privTypeRestriction.privTypes", in = ParameterIn.QUERY, style = ParameterStyle.FORM, explode = Explode.TRUE, description = "PrivTypeRestriction PrivType value(s)", schema = @Schema(type = "array", implementation = PrivType.class)) })
	@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(type = "object", implementation = CredListResponse.class)))
	Object listCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		Class domainClass = Cred.class;
		// A Cred missing from the object model is a configuration error, so it surfaces as
		// IllegalArgumentException rather than a client error.
		final ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
		if (cm == null)
			throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

		// The class-level view check runs before any query is built, so a forbidden caller never
		// reaches the database.
		if (!e.allowViewClass(domainClass)) {
			logger.info(JsonServletCore.logPrefix(u) + "getAllOfType: !allowViewClass(" + domainClass.getSimpleName() + ")");
			throw new ForbiddenException();
		}

		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
		// Max is read as a plain integer and may be negative; a negative value is ignored below,
		// so no row limit is applied.
		final Integer max = HTTP.getOptionalIntegerParameter(request, "max", null);

		if (logger.isTraceEnabled())
			logger.trace(String.format("listCred(%s)", domainClass));

		// The enforcer narrows the base criteria to viewable rows first; filters from request
		// parameters are then layered on the same builder.
		final CriteriaBuilder criteriaBuilder = e.viewableCriteria(DbFacade.createCriteriaBuilder(s, cm.getPojoClass()), cm.getPojoClass());

		JsonServletCore.applyRestrictionFromParams(core.objectModel, domainClass, request, s, criteriaBuilder, u);

		if (offset != null)
			criteriaBuilder.setFirstResult(offset);

		// max=0 passes this test and sets a limit of zero rows, while max=-1 leaves the query
		// unlimited.
		if (max != null && max >= 0)
			criteriaBuilder.setMaxResults(max);

		{
			// An optional privType parameter limits results to creds whose template unid is among
			// those DbFacade finds for that priv type.
			final String privTypeStr = HTTP.getOptionalStringParameter(request, "privType", null);
			if (privTypeStr != null) {
				final PrivType privType = JsonServletCore.toPrivType(privTypeStr);
				if (logger.isTraceEnabled())
					logger.trace(JsonServletCore.logPrefix(u) + "listCred: privType=" + privType);

				DbFacade.credTemplateCriteria(criteriaBuilder.getCriteria(), DbFacade.credTemplateUnids(s, privType));
			}
		}

		{
			// Sorting is ascending unless order equals "desc", and it defaults to the unid
			// property; the collation depends on the sort property and the request language.
			final boolean asc = !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");
			final String sort = HTTP.getOptionalStringParameter(request, "sort", "unid");
			criteriaBuilder.getCriteria().addOrder(DbFacade.order(sort, asc, DbFacade.collation(cm.getPojoClass(), sort, s, core.getLanguage(request, u))));
		}

		// The fetched page goes through a second viewability filter, so it can hold fewer rows
		// than max even when more matches exist.
		final List listResult = e.viewableSublist(criteriaBuilder.list());

		// A separate count query runs only when paging is in effect. For offset=20 and max=10, the
		// count is the total number of matching rows. For offset=0 and no max, the unpaged list is
		// the full result, and its size is used.
		final Long objCount;
		if ((offset != null && offset != 0) || max != null) {
			// The count builder repeats every filter of the list builder except paging and
			// ordering; any filter added to the list query must be added here too, or count and
			// list disagree.
			final CriteriaBuilder countCriteriaBuilder = e.viewableCriteria(DbFacade.createCriteriaBuilder(s, cm.getPojoClass()), cm.getPojoClass());

			JsonServletCore.applyRestrictionFromParams(core.objectModel, domainClass, request, s, countCriteriaBuilder, u);

			{
				final String privTypeStr = HTTP.getOptionalStringParameter(request, "privType", null);
				if (privTypeStr != null) {
					final PrivType privType = JsonServletCore.toPrivType(privTypeStr);
					if (logger.isTraceEnabled())
						logger.trace(JsonServletCore.logPrefix(u) + "listCred: privType=" + privType);
	
					DbFacade.credTemplateCriteria(countCriteriaBuilder.getCriteria(), DbFacade.credTemplateUnids(s, privType));
				}
			}

			// The row-count projection replaces entity selection; the result is read through
			// Number because the concrete numeric type comes from Hibernate. The count comes from
			// the criteria alone, without the viewableSublist pass.
			objCount = ((Number) countCriteriaBuilder.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
		} else {
			objCount = (long) listResult.size();
		}

		// Only "csv" and "xml" select other renderings; any other value, or none, produces JSON.
		final String format = HTTP.getOptionalStringParameter(request, "format", null);

		if (NullSafe.equals(format, "csv")) {
			ImportExportFormatMgr importExportFormatMgr = null;
			// Inside this branch format is always non-null, so the manager is always created here,
			// using the caller's string formatter, language and event account.
			if (format != null)
				importExportFormatMgr = BrandedHooksSingleton.INSTANCE.getImportExportFormatMgr(core.getStringFormatter(request, u), core.getLanguage(request, u), core.objectModel, u.getEvtAccountRef());

			// Passed straight to the export as its include-restricted flag.
			final boolean includeRestricted = true;
			final StringWriter stringWriter = new StringWriter();
			final CSVWriter writer = CsvObjectModelProjection.createCSVWriter(stringWriter);
			// The CSV column layout comes from the branded format manager's format for the Cred
			// class.
			final CSVImportExportFormat csvImportExportFormat = importExportFormatMgr.getCsvFormat(domainClass);

			Z9Export.exportToPresentationCSV( //
					JsonServletCore.csvExportableSublist(domainClass, listResult), //
					writer, //
					e.getObjectModelRestrictionEnforcer(), //
					csvImportExportFormat, //
					includeRestricted //
			);

			final String contentDisposition = "attachment; filename=\"Export.csv\"";

			// String.getBytes() without an argument encodes with the platform default charset; the
			// response is sent as a download named Export.csv.
			return new InputStreamResult("text/csv", new ByteArrayInputStream(stringWriter.toString().getBytes()), contentDisposition);
		} else if (NullSafe.equals(format, "xml")) {
			// XML output needs a BaseTypedList subclass registered for Cred; it is built through
			// its no-argument constructor and filled with the page.
			final Class<? extends BaseTypedList> typedListClass = core.objectModel.getTypedListClass(domainClass);
			if (typedListClass == null)
				throw new RuntimeException("No BaseTypedList subclass for: " + domainClass);
			final BaseTypedList typedList = typedListClass.getDeclaredConstructor().newInstance();
			typedList.getList().addAll(listResult);
			return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null, ObjectModel.NO_NAMESPACE_URI, e.getObjectModelRestrictionEnforcer());
		} else {
			// The JSON response echoes offset and max only when they shaped the query, and adds
			// count and the serialized instanceList.
			final JSONObject jsonResult = new JSONObject();

			if (offset != null)
				jsonResult.put("offset", (int) offset);

			if (max != null && max >= 0)
				jsonResult.put("max", (int) max);

			if (objCount != null)
				jsonResult.put("count", objCount.intValue());

			// An optional propertyFilter name is turned into a PropertyFilter value that controls
			// which properties toJson emits for each instance.
			final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));

			jsonResult.put("instanceList", core.toJson(listResult, e, propertyFilter));

			return jsonResult;
		}
	}

	/**
	 * Finds creds by free text (q), exact idNum and/or card credential number. When all three are
	 * blank, the whole request, including CSV output, is handed to listCred.
	 */
	@JsonMethod("/cred/search")
	Object searchCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		final String q = HTTP.getOptionalStringParameter(request, "q", null);
		final String idNum = HTTP.getOptionalStringParameter(request, "idNum", null);
		final String credNumStr = HTTP.getOptionalStringParameter(request, "credNum", null);
		if (NullSafe.isNullOrBlank(q) && NullSafe.isNullOrBlank(idNum) && NullSafe.isNullOrBlank(credNumStr) )
			return listCred(request, u, e, s, c);

		Class domainClass = Cred.class;
		final ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
		if (cm == null)
			throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

		if (!e.allowViewClass(domainClass)) {
			logger.info(JsonServletCore.logPrefix(u) + "getAllOfType: !allowViewClass(" + domainClass.getSimpleName() + ")");
			throw new ForbiddenException();
		}

		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
		final Integer max = HTTP.getOptionalIntegerParameter(request, "max", null);

		if (logger.isTraceEnabled())
			logger.trace(String.format("searchCred(%s)", domainClass));

		// Unlike listCred, this method applies no applyRestrictionFromParams filters; only the
		// explicit search parameters and privType narrow the query.
		final CriteriaBuilder criteriaBuilder = e.viewableCriteria(DbFacade.createCriteriaBuilder(s, cm.getPojoClass()), cm.getPojoClass());

		if (offset != null)
			criteriaBuilder.setFirstResult(offset);

		if (max != null && max >= 0)
			criteriaBuilder.setMaxResults(max);

		// Free-text matching is delegated to DbFacade.searchCriteria for the Cred class.
		if( !NullSafe.isNullOrBlank(q))
			DbFacade.searchCriteria(criteriaBuilder.getCriteria(), Cred.class, q);
		
		// idNum must match exactly.
		if( !NullSafe.isNullOrBlank(idNum))
			criteriaBuilder.getCriteria().add(org.hibernate.criterion.Restrictions.eq(ObjPropertyAuto.Cred.idNum.propertyName, idNum));

		// credNum is parsed as an arbitrary-size integer and matched against the nested
		// cardPin.credNum property. "00123" matches 123, while "12a" ends the request with
		// BadRequestException.
		if( !NullSafe.isNullOrBlank(credNumStr)) {
			BigInteger credNum = null;
			try {
				credNum = new BigInteger(credNumStr);
			} catch (NumberFormatException ex) {
				throw new BadRequestException("Invalid credNum");
			}
			if( credNum != null )
				criteriaBuilder.getCriteria().add(org.hibernate.criterion.Restrictions.eq(ObjPropertyAuto.Cred.cardPin.propertyName + "." + ObjPropertyAuto.CardPin.credNum.propertyName, credNum));
		}

		{
			final String privTypeStr = HTTP.getOptionalStringParameter(request, "privType", null);
			if (privTypeStr != null) {
				final PrivType privType = JsonServletCore.toPrivType(privTypeStr);
				if (logger.isTraceEnabled())
					logger.trace(JsonServletCore.logPrefix(u) + "listCred: privType=" + privType);
	
				DbFacade.credTemplateCriteria(criteriaBuilder.getCriteria(), DbFacade.credTemplateUnids(s, privType));
			}
		}

		{
			final boolean asc = !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");
			final String sort = HTTP.getOptionalStringParameter(request, "sort", "unid");
			criteriaBuilder.getCriteria().addOrder(DbFacade.order(sort, asc, DbFacade.collation(cm.getPojoClass(), sort, s, core.getLanguage(request, u))));
		}

		final List listResult = e.viewableSublist(criteriaBuilder.list());

		final Long objCount;
		// Same rule as in listCred: a count query is built only when paging is in effect, and it
		// must repeat each search filter applied above.
		if ((offset != null && offset != 0) || max != null) {
			final CriteriaBuilder countCriteriaBuilder = e.viewableCriteria(DbFacade.createCriteriaBuilder(s, cm.getPojoClass()), cm.getPojoClass());

			if( !NullSafe.isNullOrBlank(q))
				DbFacade.searchCriteria(countCriteriaBuilder.getCriteria(), Cred.class, q);
			
			if( !NullSafe.isNullOrBlank(idNum))
				countCriteriaBuilder.getCriteria().add(org.hibernate.criterion.Restrictions.eq(ObjPropertyAuto.Cred.idNum.propertyName, idNum));

			if( !NullSafe.isNullOrBlank(credNumStr)) {
				BigInteger credNum = null;
				try {
					credNum = new BigInteger(credNumStr);
				} catch (NumberFormatException ex) {
					throw new BadRequestException("Invalid credNum");
				}
				if( credNum != null )
					countCriteriaBuilder.getCriteria().add(org.hibernate.criterion.Restrictions.eq(ObjPropertyAuto.Cred.cardPin.propertyName + "." + ObjPropertyAuto.CardPin.credNum.propertyName, credNum));
			}

			{
				final String privTypeStr = HTTP.getOptionalStringParameter(request, "privType", null);
				if (privTypeStr != null) {
					final PrivType privType = JsonServletCore.toPrivType(privTypeStr);
					if (logger.isTraceEnabled())
						logger.trace(JsonServletCore.logPrefix(u) + "listCred: privType=" + privType);
	
					DbFacade.credTemplateCriteria(countCriteriaBuilder.getCriteria(), DbFacade.credTemplateUnids(s, privType));
				}
			}

			// The count is taken from the criteria alone; the viewableSublist filtering applied to
			// the page is not reflected in it.
			objCount = ((Number) countCriteriaBuilder.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
		} else {
			objCount = (long) listResult.size();
		}

		final String format = HTTP.getOptionalStringParameter(request, "format", null);

		// Search has no CSV rendering; any format other than "xml" yields JSON.
		if (NullSafe.equals(format, "xml")) {
			final Class<? extends BaseTypedList> typedListClass = core.objectModel.getTypedListClass(domainClass);
			if (typedListClass == null)
				throw new RuntimeException("No BaseTypedList subclass for: " + domainClass);
			final BaseTypedList typedList = typedListClass.getDeclaredConstructor().newInstance();
			typedList.getList().addAll(listResult);
			return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null, ObjectModel.NO_NAMESPACE_URI, e.getObjectModelRestrictionEnforcer());
		} else {
			final JSONObject jsonResult = new JSONObject();

			// Non-blank search terms are echoed back as sent, so credNum is returned as the
			// original string, not the parsed number.
			if( !NullSafe.isNullOrBlank(q))
				jsonResult.put("q", q);

			if( !NullSafe.isNullOrBlank(idNum))
				jsonResult.put("idNum", idNum);
			if( !NullSafe.isNullOrBlank(credNumStr))
				jsonResult.put("credNum", credNumStr);

			if (offset != null)
				jsonResult.put("offset", (int) offset);

			if (max != null && max >= 0)
				jsonResult.put("max", (int) max);

			if (objCount != null)
				jsonResult.put("count", objCount.intValue());

			final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));

			jsonResult.put("instanceList", core.toJson(listResult, e, propertyFilter));

			return jsonResult;
		}
	}

	/**
	 * Returns one Cred by unid or UUID path id; lookup and permission handling belong to the CRUD
	 * delegate.
	 */
	@Community
	@JsonMethod("/cred/show")
	@Operation(summary = "Show Cred", tags = { "Cred" })
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Cred", required = true, schema = @Schema(type = "string"))
	@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
			@StringToClassMapItem(key = "instance", value = Cred.class) }) ))
	Object showCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.getByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Delegated to the CRUD helper with the Cred type.
	 */
	@JsonMethod("/cred/create")
	Object createCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.createByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Saves a Cred from the request body through the CRUD delegate.
	 */
	@Community
	@JsonMethod("/cred/save")
	@Operation(summary = "Save Cred", method = "POST", tags = { "Cred" })
	@RequestBody(required = true, content = @Content(schema = @Schema(implementation = Cred.class)))
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
			@StringToClassMapItem(key = "instance", value = Cred.class)
	}) ))
	Object saveCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.saveByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Delegated to the CRUD helper with the Cred type.
	 */
	@JsonMethod("/cred/edit")
	Object editCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.editByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Updates the Cred named by the path id. Upsert, when requested, is handled by the CRUD
	 * delegate.
	 */
	@Community
	@JsonMethod("/cred/update")
	@Operation(summary = "Update Cred", method = "POST", tags = { "Cred" })
	@Parameters({
		@Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Cred", required = true, schema = @Schema(type = "string")),
		@Parameter(name = "upsert", in = ParameterIn.QUERY, description = "defaults to false.  If true, upsert is performed (if the referenced object does not exist).  Only valid by UUID.", schema = @Schema(type = "boolean")) })
	@RequestBody(required = true, content = @Content(schema = @Schema(implementation = Cred.class)))
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(type = "object", properties = {
			@StringToClassMapItem(key = "instance", value = Cred.class) }) ))
	Object updateCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.updateByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Deletes the Cred named by the path id through the CRUD delegate.
	 */
	@Community
	@JsonMethod("/cred/delete")
	@Operation(summary = "Delete Cred", method = "POST", tags = { "Cred" })
	@Parameter(name = "id", in = ParameterIn.PATH, description = "Numeric unid, or string UUID, of the Cred", required = true, schema = @Schema(type = "string"))
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(type = "object")))
	Object deleteCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.deleteByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Bulk import of Cred data, handled entirely by the CRUD delegate.
	 */
	@JsonMethod("/cred/import")
	Object importCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		return crud.importByType(Cred.class, request, u, e, s, c);
	}

	/**
	 * Sends a cred to its holder through the holder messaging facade and reports where SMS and
	 * mail went. Only view permission, at class and instance level, is required.
	 */
	@JsonMethod("/cred/share")
	Object shareCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		final ClassMeta cm = core.objectModel.findByPojoClass(Cred.class);
		if (cm == null)
			throw new IllegalArgumentException("Illegal type parameter: " + Cred.class);

		if (!e.allowViewClass(Cred.class)) {
			logger.info(JsonServletCore.logPrefix(u) + "shareCred: !allowViewClass(" + Cred.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}

		// The id bundle is read from the request; a cred that cannot be found yields
		// NotFoundException before any instance permission check.
		final IdBundle idBundle = core.getIdBundle(Cred.class, request);
		final Cred cred = JsonServletCore.getByIdBundle(Cred.class, idBundle, s);

		if (cred == null)
			throw new NotFoundException();

		if (!e.allowView(cred)) {
			logger.info(JsonServletCore.logPrefix(u) + "shareCred: !allowView()");
			throw new ForbiddenException();
		}
		
		// The cred is fully loaded before it is passed to the messaging facade.
		core.dbFacade.fullyLoad(cred);

		// A fresh messaging facade is built per request from the daemon configuration and
		// rebranding package manager.
		final CredHolderMessagingFacade credHolderMessagingFacade = new CredHolderMessagingFacade(core.daemonGlobals.daemonConfig, core.daemonGlobals.rebrandingPackageMgr);

		// appClientUnid is optional and is passed to the facade unchanged, null when absent.
		final Integer appClientUnid = HTTP.getOptionalIntegerParameter(request, "appClientUnid", null);

		final CredShareResult result = new CredShareResult();
		try {
			// Recipient lists are copied from the messaging result into the API result object; a
			// messaging failure becomes BadRequestException carrying the original exception.
			final CredHolderMessagingResult credHolderMessagingResult = credHolderMessagingFacade.shareCred(cred, null, null, core.dbFacade, appClientUnid, s);
			result.getSmsSentTo().addAll(credHolderMessagingResult.smsSentTo);
			result.getMailSentTo().addAll(credHolderMessagingResult.mailSentTo);
		} catch (CredHolderMessagingException ex) {
			throw new BadRequestException(ex);
		}

		// The share result is serialized with toJsonApiOnly under the caller's restrictions.
		return core.toJsonApiOnly(result, e);
	}

	/**
	 * Binds an unassigned TEMPORARY or POOLED cred to the CredHolder given by credHolderUnid,
	 * re-enables it and records a CRED_ASSIGNED event. Update permission is needed on both the
	 * cred and the holder.
	 */
	@JsonMethod("/cred/assign")
	Object assignCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		final ClassMeta cm = core.objectModel.findByPojoClass(Cred.class);
		if (cm == null)
			throw new IllegalArgumentException("Illegal type parameter: " + Cred.class);

		if (!e.allowUpdateClass(Cred.class)) {
			logger.info(JsonServletCore.logPrefix(u) + "assignCred: !allowUpdateClass(" + Cred.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}

		final IdBundle idBundle = core.getIdBundle(Cred.class, request);
		final Cred cred = JsonServletCore.getByIdBundle(Cred.class, idBundle, s);

		if (cred == null)
			throw new NotFoundException();

		if (!e.allowUpdate(cred)) {
			logger.info(JsonServletCore.logPrefix(u) + "assignCred: !core.allowUpdate()");
			throw new ForbiddenException();
		}

		// Only TEMPORARY and POOLED creds can be assigned; any other lifecycle is rejected as a
		// bad request.
		if (cred.getLifecycle() != CredLifecycle.TEMPORARY && cred.getLifecycle() != CredLifecycle.POOLED)
			throw new BadRequestException("Cannot assign " + new CredRef(cred) + " with lifecycle " + cred.getLifecycle());

		// A cred that already has a holder is rejected; moving it to another holder takes an
		// unassign first.
		if (cred.getCredHolder() != null)
			throw new BadRequestException(new CredRef(cred) + " already assigned to " + new CredHolderRef(cred.getCredHolder()));

		// The holder is chosen by integer unid; a missing parameter is a bad request.
		final Integer credHolderUnid = HTTP.getOptionalIntegerParameter(request, "credHolderUnid", null);
		if (credHolderUnid == null)
			throw new BadRequestException("no credHolderUnid specified");

		// Session.get returns null for an unknown unid, reported as a bad request rather than
		// not-found because the cred itself was found.
		final CredHolder credHolder = s.get(CredHolder.class, credHolderUnid);
		if (credHolder == null)
			throw new BadRequestException("no CredHolder found with unid " + credHolderUnid);

		// Besides updating the cred, the caller must be allowed to update the target holder.
		if (credHolder != null && !core.allowUpdate(CredHolder.class, e, credHolder)) {
			logger.info(JsonServletCore.logPrefix(u) + "assignCred: !allowUpdate");
			throw new ForbiddenException();
		}

		logger.info(JsonServletCore.logPrefix(u) + "assignCred: assigning " + new CredRef(cred) + " to " + new CredHolderRef(credHolder));

		// A transaction is started only if none is active; nothing in this method commits it.
		DbFacade.beginTransactionIfNotActive(s);

		// Assignment turns the cred on and clears any disabled reason, including NO_CRED_HOLDER
		// set by unassignCred.
		cred.setCredHolder(credHolder);
		cred.setEnabled(true);
		cred.setDisabledReason(null);
		s.update(cred);

		// The CRED_ASSIGNED event records both the cred and its new holder and is saved in the
		// same session as the update.
		final EvtBuilder b = new EvtBuilder(EvtCode.CRED_ASSIGNED);
		b.cred(cred);
		b.credHolder(credHolder);
		core.dbFacade.saveEvt(JsonServletCore.logPrefix(u), s, b);

		// The response returns the updated cred under "instance", filtered by the optional
		// propertyFilter.
		final JSONObject jsonResult = new JSONObject();
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		jsonResult.put("instance", core.toJson(cred, e, propertyFilter));
		return jsonResult;
	}

	/**
	 * Detaches a TEMPORARY or POOLED cred from its holder, disables it with reason NO_CRED_HOLDER
	 * and records a CRED_UNASSIGNED event naming the former holder. Update permission on the cred
	 * is needed.
	 */
	@JsonMethod("/cred/unassign")
	Object unassignCred(HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		final ClassMeta cm = core.objectModel.findByPojoClass(Cred.class);
		if (cm == null)
			throw new IllegalArgumentException("Illegal type parameter: " + Cred.class);

		if (!e.allowUpdateClass(Cred.class)) {
			logger.info(JsonServletCore.logPrefix(u) + "unassignCred: !allowUpdateClass(" + Cred.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}

		final IdBundle idBundle = core.getIdBundle(Cred.class, request);
		final Cred cred = JsonServletCore.getByIdBundle(Cred.class, idBundle, s);

		if (cred == null)
			throw new NotFoundException();

		if (!e.allowUpdate(cred)) {
			logger.info(JsonServletCore.logPrefix(u) + "unassignCred: !core.allowUpdate()");
			throw new ForbiddenException();
		}

		if (cred.getLifecycle() != CredLifecycle.TEMPORARY && cred.getLifecycle() != CredLifecycle.POOLED)
			throw new BadRequestException("Cannot unassign " + new CredRef(cred) + " with lifecycle " + cred.getLifecycle());

		// Unassigning a cred with no holder is rejected rather than treated as a no-op.
		if (cred.getCredHolder() == null)
			throw new BadRequestException(new CredRef(cred) + " already unassigned");

		// The holder is captured before it is cleared, so the event can still name who the cred
		// belonged to.
		final CredHolder credHolder = cred.getCredHolder();
		logger.info(JsonServletCore.logPrefix(u) + "unassignCred: unassigning " + new CredRef(cred));
		// Holder, enabled flag and disabled reason change together, so an unassigned cred is
		// always disabled with NO_CRED_HOLDER.
		cred.setCredHolder(null);
		cred.setEnabled(false);
		cred.setDisabledReason(CredDisabledReason.NO_CRED_HOLDER);

		// The transaction begins after the fields are set on the loaded entity but before the
		// explicit update and the event save.
		DbFacade.beginTransactionIfNotActive(s);

		s.update(cred);

		final EvtBuilder b = new EvtBuilder(EvtCode.CRED_UNASSIGNED);
		b.cred(cred);
		b.credHolder(credHolder);
		core.dbFacade.saveEvt(JsonServletCore.logPrefix(u), s, b);

		final JSONObject jsonResult = new JSONObject();
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		jsonResult.put("instance", core.toJson(cred, e, propertyFilter));
		return jsonResult;
	}
}
