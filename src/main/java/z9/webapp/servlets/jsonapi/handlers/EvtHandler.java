/*
 * Serves the JSON API endpoints for events: a paged list with optional CSV or XML export,
 * per-event ledger status, show, save, hard delete, and consume (setting the consumed flag) for
 * one event or for a filtered page. Each endpoint receives the request, the authenticated user, a
 * restriction enforcer and a Hibernate session. Each one checks permission before it touches the
 * session: reads need view rights on the class, and writes need an admin role. The list-style
 * endpoints build the query twice, once with paging and ordering to fetch rows and once fresh with
 * the same filters and a row-count projection to get the total. Write paths open a transaction if
 * none is active, and show and single delete hand off to the shared CRUD operations.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.brand.BrandedHooksSingleton;
import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.license.LicenseFacade;
import z9.license.Quantifiable;
import z9.meta.CsvObjectModelProjection;
import z9.meta.ObjectModel;
import z9.meta.annotations.Community;
import z9.meta.annotations.PropertyFilter;
import z9.meta.annotations.SkunkWorks;
import z9.meta.intermediate.ObjContent;
import z9.meta.intermediate.Session_ObjRefResolver;
import z9.om.Account;
import z9.om.api.EvtLedgerStatus;
import z9.om.api.EvtLedgerStatusListResponse;
import z9.om.api.EvtListResponse;
import z9.om.cred.Cred;
import z9.om.cred.priv.AppPrivRole;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.ledger.ChainRecord;
import z9.om.ledger.LedgerRecordType;
import z9.om.ledger.LedgerStatus;
import z9.om.ledger.LedgerStatusDeriver;
import z9.om.ledger.LedgerVerificationStatus;
import z9.presentation.csv.CSVImportExportFormat;
import z9.tools.Z9Export;
import z9.util.HTTP;
import z9.util.Logging;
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
import z9.xml.EvtList;

/**
 * Handler whose annotated methods are mapped to "/evt/..." paths by the JSON servlet core
 * inherited from the base handler. The handler holds no per-request state, so one instance can
 * serve every request.
 */
public final class EvtHandler extends BaseHandler {
	private static final Logger logger = LogManager.getLogger(EvtHandler.class);

	/**
	 * Shared CRUD helper used only by the show and single-delete endpoints.
	 */
	private final JsonApiCrudOps crud;

	/**
	 * The core goes to the base handler, and the CRUD helper is kept for delegation.
	 */
	public EvtHandler(
			@NonNull final JsonServletCore core,
			@NonNull final JsonApiCrudOps crud) {
		super(core);
		this.crud = crud;
	}

	/**
	 * Lists viewable events, scoped by the enforcer and narrowed by request filters. The response
	 * is a page of rows plus a total count, or the page serialized as CSV or XML when "format"
	 * asks for it. The CSV and XML paths return only the rows and leave out offset, max and count.
	 */
	@JsonMethod("/evt/list")
	@Operation(summary = "List Evt",
			tags = {"Evt"},
			operationId = "getAllEvt")
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameters ({
		@Parameter(name = "offset",
				in = ParameterIn.QUERY,
				description = "Offset of the first result to return. Defaults to 0 if not present.",
				schema = @Schema(type = "integer")),
		@Parameter(name = "max",
				in = ParameterIn.QUERY,
				description = "Maximum number of results to return",
				schema = @Schema(type = "integer")),
		@Parameter(name = "order",
				in = ParameterIn.QUERY,
				description = "Whether to order ascending or descending",
				schema = @Schema(type = "string",
						allowableValues = { "asc", "desc" })),
		@Parameter(name = "consumed",
				in = ParameterIn.QUERY,
				description = "Filter by consumed status. If true, only consumed events. If false, only unconsumed events. If not specified, all events.",
				schema = @Schema(type = "boolean")),
		@Parameter(name = "evtCodeRestriction.evtCodes",
				in = ParameterIn.QUERY,
				style = ParameterStyle.FORM,
				explode = Explode.TRUE,
				description = "EvtCodeRestriction EvtCode value(s)",
				schema = @Schema(
						type = "array",
						implementation = EvtCode.class)),
	})
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object",
								implementation = EvtListResponse.class))
			})
	Object getAllEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Require the ability to view Evt
		if (!enforcer.allowViewClass(Evt.class)) {
			// The reason is logged server-side before the request is refused, so the client gets a
			// bare 403.
			logger.info(JsonServletCore.logPrefix(user) +
					"getAllEvt: !allowViewClass(" +
					Evt.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}
		// A null offset leaves the first result unset, so the page starts at the first matching
		// row.
		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request,
				"offset",
				null);
		// Defaults to 100 when absent. Any negative value, such as max=-1, skips setMaxResults, so
		// every matching row comes back and "max" is left out of the JSON.
		final int max = HTTP.getOptionalIntegerParameter(request,
				"max",
				100);
		// Ascending only for the exact value "asc". An absent parameter or any other text, such as
		// "up", gives descending.
		final boolean ascending = NullSafe.equals(HTTP.getOptionalStringParameter(
				request,
				"order",
				"desc"), "asc");
		// Tri-state filter: null applies no restriction, and true or false limits rows to that
		// consumed value.
		final Boolean consumed = HTTP.getOptionalBooleanParameter(request,
				"consumed",
				null);
		// Starts from criteria already limited to what the enforcer lets this user view. Request
		// filters are added on top, so they can only narrow that set.
		CriteriaBuilder criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		// Adds the filters taken from request parameters to the same criteria that the paging and
		// ordering below act on.
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		// Apply consumed filter
		if (consumed != null) {
			criteria.getCriteria().add(Restrictions.eq("consumed", consumed));
		}
		if (offset != null) {
			criteria.setFirstResult(offset);
		}
		// Zero is a real limit here, so max=0 sets a page size of zero.
		if (max >= 0) {
			criteria.setMaxResults(max);
		}
		// Ordering by unid gives a stable sequence, so successive offsets walk through the rows
		// without overlap.
		if (ascending) {
			criteria.addOrder(Property.forName("unid").asc());
		} else {
			criteria.addOrder(Property.forName("unid").desc());
		}
		// The database rows pass through the enforcer's sublist filter before use.
		@SuppressWarnings("unchecked")
		final List<Evt> listResult = enforcer.viewableSublist(criteria.list());
		// Fresh criteria for the total count, without paging or ordering.
		criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		// The count criteria must carry the same filters as the row query, or "count" would
		// describe a different set than the page.
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		// Apply consumed filter to count query
		if (consumed != null) {
			// Without repeating the consumed filter here, the total would count consumed and
			// unconsumed events together.
			criteria.getCriteria().add(Restrictions.eq("consumed", consumed));
		}
		// The row-count projection replaces the entity result, so uniqueResult yields a single
		// number rather than events. This count comes from the criteria only, without the per-row
		// sublist step applied to the page.
		final Long objCount = ((Number) criteria.getCriteria().
				setProjection(Projections.rowCount()).
				uniqueResult()).longValue();
		// Check for export format
		final String format = HTTP.getOptionalStringParameter(request, "format", null);
		// CSV is rendered fully into memory and returned as a download named Events.csv.
		if (NullSafe.equals(format, "csv")) {
			// Serialize the list to CSV
			final StringWriter stringWriter = new StringWriter();
			final CSVWriter writer = CsvObjectModelProjection.createCSVWriter(stringWriter);
			// The column layout is built per request from the user's formatter and language and
			// the user's event account ref.
			CSVImportExportFormat csvImportExportFormat = BrandedHooksSingleton.INSTANCE
					.getImportExportFormatMgr(
							core.getStringFormatter(
									request,
									user),
							core.getLanguage(
									request,
									user),
							null,
							user.getEvtAccountRef())
					.buildCsvFormat_Evt();
			Z9Export.exportToPresentationCSV(
					listResult,
					writer,
					enforcer.getObjectModelRestrictionEnforcer(),
					csvImportExportFormat,
					true);
			final String contentDisposition = "attachment; filename=\"Events.csv\"";
			// The whole CSV text is turned into bytes in one step and served from memory with the
			// attachment disposition.
			return new InputStreamResult(
					"text/csv",
					new ByteArrayInputStream(stringWriter.toString().getBytes()),
					contentDisposition);
		}
		// XML wraps the page in an event list and returns it as a string, filtered through the
		// same object-model enforcer.
		if (NullSafe.equals(format, "xml")) {
			final EvtList list = new EvtList(listResult);
			return core.objectModel.xml().toXmlString_JAXB(
					list,
					true,
					true,
					null,
					ObjectModel.NO_NAMESPACE_URI,
					enforcer.getObjectModelRestrictionEnforcer());
		}
		// The keys offset and max appear only when they affected the query. The count is narrowed
		// to an int.
		final JSONObject jsonResult = new JSONObject();
		if (offset != null) {
			jsonResult.put("offset", offset);
		}
		if (max >= 0) {
			jsonResult.put("max", max);
		}
		if (objCount != null) {
			jsonResult.put("count", objCount.intValue());
		}
		// An optional "propertyFilter" enum value controls which properties of each event are
		// written to the JSON.
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(
				PropertyFilter.class,
				HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		jsonResult.put(
				"instanceList",
				core.toJson(
						listResult,
						enforcer,
						propertyFilter));
		return jsonResult;
	}

	/**
	 * Returns one ledger status per requested event uuid, in request order. Access is gated by the
	 * class-level view check, and only events the user may view are looked up in the ledger: any
	 * other uuid reads as one with no records.
	 */
	@JsonMethod("/evt/ledgerStatus")
	@SkunkWorks
	@Operation(summary = "Tamper-evident ledger status for events",
			tags = {"Evt"},
			operationId = "getEvtLedgerStatus")
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameters({
		@Parameter(name = "uuids",
				in = ParameterIn.QUERY,
				description = "Comma-separated event uuids to look up the "
						+ "ledger status for (capped at the event page size).",
				schema = @Schema(type = "string")),
	})
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object",
								implementation = EvtLedgerStatusListResponse.class))
			})
	Object getEvtLedgerStatus(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// The same class-level view gate as the list endpoint.
		if (!enforcer.allowViewClass(Evt.class)) {
			logger.info(JsonServletCore.logPrefix(user) +
					"getEvtLedgerStatus: !allowViewClass(" +
					Evt.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}
		// Parses the comma list by trimming, dropping blanks and repeats while keeping first-seen
		// order, and stopping once 100 distinct uuids are held. For example, " a, b,,a " becomes
		// [a, b]. The size check comes after the add, so no 101st uuid is ever kept and later
		// tokens are not read.
		final List<String> uuids = new ArrayList<>();
		for (final String raw : HTTP.getOptionalStringParameter(request, "uuids", "").split(",")) {
			final String uuid = raw.trim();
			if (!uuid.isEmpty() && !uuids.contains(uuid)) {
				uuids.add(uuid);
			}
			if (uuids.size() >= 100) {
				break;
			}
		}
		final List<EvtLedgerStatus> statuses = new ArrayList<>();
		// With no uuids, the response is an empty instanceList and no database or license lookups
		// happen.
		if (!uuids.isEmpty()) {
			// Every event reads NOT_LEDGERED unless the user's account
			// is licensed for the ledger.
			final Integer accountUnid = user.getEvtAccountRef() == null
					? null : user.getEvtAccountRef().getUnid();
			// A user without an event account ref passes a null account to the license check.
			final Account account = accountUnid == null
					? null : (Account) session.get(Account.class, accountUnid);
			final boolean ledgerEligible = LicenseFacade.check(
					Quantifiable.LEDGER, account);
			// Unlicensed accounts get NOT_LEDGERED for every requested uuid, in request order,
			// without any query against events or ledger records.
			if (!ledgerEligible) {
				for (final String uuid : uuids) {
					statuses.add(new EvtLedgerStatus(
							uuid, LedgerStatus.NOT_LEDGERED));
				}
			} else {
				// Only the requested events the user may view are looked up.
				@SuppressWarnings("unchecked")
				final List<Evt> viewable = enforcer.viewableSublist(enforcer.viewableCriteria(
						DbFacade.createCriteriaBuilder(session, Evt.class),
						Evt.class).add(Restrictions.in("uuid", uuids)).list());
				// Only these uuids are looked up in the ledger. Requested uuids that are missing
				// or not viewable simply find no records.
				final List<String> viewableUuids = new ArrayList<>();
				for (final Evt evt : viewable) {
					viewableUuids.add(evt.getUuid());
				}
				// Fetch the EVT, CLOUD_EVT and received-confirmation
				// records for the viewable uuids.
				@SuppressWarnings("unchecked")
				final List<ChainRecord> records = session
						.createCriteria(ChainRecord.class)
						.add(viewableUuids.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in("recordUuid", viewableUuids))
						.add(Restrictions.in("recordType", Arrays.asList(
								LedgerRecordType.EVT,
								LedgerRecordType.RECEIVED_CONFIRMATION,
								LedgerRecordType.CLOUD_EVT)))
						.list();
				// Per-uuid verification status for edge (EVT) and cloud (CLOUD_EVT) records. If
				// several records of one type share a uuid, the last one in the result list wins.
				final Map<String, LedgerVerificationStatus> edgeByUuid =
						new HashMap<>();
				final Map<String, LedgerVerificationStatus> cloudByUuid =
						new HashMap<>();
				// Only the presence of a received-confirmation record matters here, not its
				// status.
				final Set<String> confirmedUuids = new HashSet<>();
				for (final ChainRecord record : records) {
					final String uuid = record.getRecordUuid();
					// Records with no uuid or no type cannot be matched to a request and are
					// skipped.
					if (uuid == null || record.getRecordType() == null) {
						continue;
					}
					switch (record.getRecordType()) {
						case EVT:
							edgeByUuid.put(uuid, record.getVerificationStatus());
							break;
						case CLOUD_EVT:
							cloudByUuid.put(uuid, record.getVerificationStatus());
							break;
						case RECEIVED_CONFIRMATION:
							confirmedUuids.add(uuid);
							break;
						default:
							break;
					}
				}
				// The requested list is walked, not the records, so the output matches the request
				// in size and order. A uuid with no records passes null statuses and false for
				// confirmation to the deriver.
				for (final String uuid : uuids) {
					statuses.add(new EvtLedgerStatus(uuid,
							LedgerStatusDeriver.derive(true,
									true,
									edgeByUuid.get(uuid),
									confirmedUuids.contains(uuid),
									cloudByUuid.get(uuid))));
				}
			}
		}
		final JSONObject jsonResult = new JSONObject();
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(
				PropertyFilter.class,
				HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		// Serialized with toJsonApiOnly, using the same optional propertyFilter as the list
		// endpoint.
		jsonResult.put("instanceList", core.toJsonApiOnly(
				statuses, enforcer, propertyFilter));
		return jsonResult;
	}

	/**
	 * Shows one event by numeric unid or UUID. Lookup, permission checks and serialization are all
	 * left to the shared CRUD helper.
	 */
	@Community
	@JsonMethod("/evt/show")
	@Operation(summary = "Show Evt",
			tags = {"Evt"})
	@SecurityRequirement(name = "APIKeyAuth")
	@Parameter(name = "id",
			in = ParameterIn.PATH,
			description = "Numeric unid, or string UUID, of the Evt",
			required = true,
			schema = @Schema(type = "string"))
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object",
								properties = { @StringToClassMapItem(
										key = "instance",
										value = Evt.class) }))
			})
	Object showEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			final List<Runnable> postCommitTasks)
					throws Exception {
		return crud.getByType(
				Evt.class,
				request,
				user,
				enforcer,
				session,
				postCommitTasks);
	}

	/**
	 * Creates an event from either a JSON body or form and query parameters. It fills in derived
	 * refs from the device, credential holder and credential unids, validates, and saves only when
	 * validation passes.
	 */
	@JsonMethod("/evt/save")
    @Operation(summary = "Save Evt",
    	method="POST",
    	tags={ "Evt" })
	@RequestBody(required=true,
			content=@Content(
					schema = @Schema(implementation = Evt.class)))
    @SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object",
								properties = { @StringToClassMapItem(
										key = "instance",
										value = Evt.class) }))
			})
	Object saveEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Only allow admins of any kind
		enforcer.verifyAuthorizationIgnoreBindingDetails(AppPrivRole.ANY_ADMIN);
		// The transaction is opened before any entities are loaded or built, so the lookups below
		// and the save share it.
		DbFacade.beginTransactionIfNotActive(session);
		// A single timestamp is used for both dates, so when the hardware time is absent the two
		// values are identical.
		final DateTime now = new DateTime();
		final Evt evt;
		// JSON bodies are converted whole through the object model. Other requests start from a
		// new event and apply parameters as deltas.
		if (JsonServletCore.hasJsonFormData(request)) {
			final JSONObject jsonObject = JsonServletCore.parseJsonFormData(request);
			final Class<Evt> instanceClass = Evt.class;
			final ObjContent objContent;
			// A JSONException logs the offending body, indented two spaces, and is rethrown
			// unchanged to the caller.
			try {
				objContent = core.objectModel.json().jsonToObjContent(
						jsonObject,
						instanceClass);
			} catch (JSONException ex) {
				logger.warn(JsonServletCore.logPrefix(user) +
						"saveEvt: offending JSON:\n" +
						jsonObject.toString(2));
				throw ex;
			}
			// Object refs in the body are resolved against the current session.
			evt = (Evt) core.objectModel.fromIntermediate(
					objContent,
					new ArrayList<>(),
					new Session_ObjRefResolver(session));
			// In the JSON path, instance defaults are applied after conversion.
			enforcer.defaultNewInstanceProperties(
					evt,
					core.daemonGlobals.daemonConfig,
					session);
		} else {
			final Map<String, Object> params = JsonServletCore.parseAnyFormData(
					request,
					user);
			evt = new Evt();
			// In the form path, defaults come first, then form data, then query-string parameters.
			// Because each step is a delta, a property set in both the form and the query string
			// ends with the query value.
			enforcer.defaultNewInstanceProperties(
					evt,
					core.daemonGlobals.daemonConfig,
					session);
			core.objectModel.uriForm().applyParamsAsDelta(
					evt,
					HTTP.convertSingletonsToStrings(params),
					session);
			core.objectModel.uriForm().applyParamsAsDelta(
					evt,
					HTTP.convertSingletonsToStrings(request.getParameterMap()),
					session);
		}
		// Default HwDateTime to "now" if not provided; DbDateTime is always "now"
		if (evt.getHwDateTime() == null) {
			// Only filled when the client sent none, while the database time below is always
			// overwritten.
			evt.setHwDateTime(now);
		}
		evt.setDbDateTime(now);
		// Expand dev ref from its unid
		if (evt.getEvtDevRef() != null && evt.getEvtDevRef().getUnid() != null) {
			final Dev dev = session.get(Dev.class, evt.getEvtDevRef().getUnid());
			if (dev != null) {
				final EvtBuilder builder = new EvtBuilder();
				builder.dev(dev);
				final Evt built = builder.getEvt();
				// Copy expanded refs back
				evt.setEvtDevRef(built.getEvtDevRef());
				evt.setEvtControlledAreaRef(built.getEvtControlledAreaRef());
				evt.setEvtControllerRef(built.getEvtControllerRef());
				evt.setEvtLocRef(built.getEvtLocRef());
				evt.setEvtNodeRef(built.getEvtNodeRef());
				evt.setEvtAccountRef(built.getEvtAccountRef());
				evt.setEvtPartitionRef(built.getEvtPartitionRef());
				evt.setHwTimeZone(built.getHwTimeZone());
			}
		}
		// Expand credholder ref from its unid
		if (evt.getEvtCredHolderRef() != null && evt.getEvtCredHolderRef().getUnid() != null) {
			final CredHolder credHolder = session.get(CredHolder.class, evt.getEvtCredHolderRef().getUnid());
			if (credHolder != null) {
				final EvtBuilder builder = new EvtBuilder();
				builder.credHolder(credHolder);
				final Evt built = builder.getEvt();
				// Copy expanded ref back
				evt.setEvtCredHolderRef(built.getEvtCredHolderRef());
			}
		}
		// Expand cred ref from its unid
		if (evt.getEvtCredRef() != null && evt.getEvtCredRef().getUnid() != null) {
			final Cred cred = session.get(Cred.class, evt.getEvtCredRef().getUnid());
			if (cred != null) {
				final EvtBuilder builder = new EvtBuilder();
				builder.credAndCredHolder(cred);
				final Evt built = builder.getEvt();
				// Copy expanded cred and credholder refs back
				evt.setEvtCredRef(built.getEvtCredRef());
				if (built.getEvtCredHolderRef() != null) {
					evt.setEvtCredHolderRef(built.getEvtCredHolderRef());
				}
			}
		}
		// Automatic properties are set after all refs are final and before validation sees the
		// event.
		DbFacade.setAutoProperties(evt);
		// A null result means no validation errors.
		final JSONArray jsonErrors = core.validate(
				evt,
				null,
				request,
				user);
		if (jsonErrors == null) {
			// A missing event code is rejected even when validation passed, and nothing is saved.
			if (evt.getEvtCode() == null) {
				throw new BadRequestException("Missing EvtCode");
			}
			core.dbFacade.saveEvt(
					JsonServletCore.logPrefix(user),
					session,
					evt);
		}
		// The response is built in both outcomes. On errors it carries both "errors" and the
		// unsaved instance and is sent as the body of a 400.
		final JSONObject jsonResult = new JSONObject();
		if (jsonErrors != null) {
			jsonResult.put("errors", jsonErrors);
		}
		jsonResult.put(
				"instance",
				core.toJson(
						evt,
						enforcer));
		if (jsonErrors != null) {
			throw new BadRequestException(
					"Validation errors",
					jsonResult.toString());
		}
		return jsonResult;
	}

	/**
	 * Hard-deletes one event by unid or UUID for any admin. The lookup and removal are left to the
	 * shared CRUD helper.
	 */
	@JsonMethod("/evt/delete")
    @Operation(summary = "Delete Evt",
    	method="POST",
    	tags={ "Evt" })
    @Parameter(name="id",
    	in = ParameterIn.PATH,
    	description = "Numeric unid, or string UUID, of the Evt",
        required = true,
        schema = @Schema(type = "string"))
    @SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object"))
			})
	Object deleteEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Only allow admins of any kind
		enforcer.verifyAuthorizationIgnoreBindingDetails(AppPrivRole.ANY_ADMIN);
		return crud.deleteByType(
				Evt.class,
				request,
				user,
				enforcer,
				session,
				postCommitTasks);
	}

	/**
	 * Hard-deletes one page of viewable events, chosen with the same filters, paging and ordering
	 * as the list endpoint. For example, the default max deletes at most 100 per call, and max=-1
	 * deletes every match. Unlike the list endpoint, no consumed filter is applied.
	 */
	@JsonMethod("/evt/deleteList")
	Object deleteMultipleEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Only allow admins of any kind
		enforcer.verifyAuthorizationIgnoreBindingDetails(AppPrivRole.ANY_ADMIN);
		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request,
				"offset",
				null);
		final int max = HTTP.getOptionalIntegerParameter(request,
				"max",
				100);
		final boolean ascending = NullSafe.equals(HTTP.getOptionalStringParameter(
				request,
				"order",
				"desc"), "asc");
		CriteriaBuilder criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		if (offset != null) {
			criteria.setFirstResult(offset);
		}
		if (max >= 0) {
			criteria.setMaxResults(max);
		}
		if (ascending) {
			criteria.addOrder(Property.forName("unid").asc());
		} else {
			criteria.addOrder(Property.forName("unid").desc());
		}
		@SuppressWarnings("unchecked")
		final List<Evt> listResult = enforcer.viewableSublist(criteria.list());
		// Fresh criteria for the total count, without paging or ordering.
		criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		// Get the total count to return to the client
		final Long objCount = ((Number) criteria.getCriteria().
				setProjection(Projections.rowCount()).
				uniqueResult()).longValue();
		// Now delete all of the entries in the list returned.
		DbFacade.beginTransactionIfNotActive(session);
		logger.info(JsonServletCore.logPrefix(user) + "Deleting " + listResult.size() + " Evt");
		for (final Evt evt : listResult) {
			logger.info(JsonServletCore.logPrefix(user) + " " + Logging.evtToString(evt));
			// Each event is logged before it is deleted, so the log keeps a record of what was
			// removed.
			session.delete(evt);
		}
		final JSONObject jsonResult = new JSONObject();
		if (offset != null) {
			jsonResult.put("offset", offset);
		}
		if (max >= 0) {
			jsonResult.put("max", max);
		}
		if (objCount != null) {
			jsonResult.put("count", objCount.intValue());
		}
		// Reports how many rows were deleted, which is the size of the fetched page.
		jsonResult.put("deleted", listResult.size());
		return jsonResult;
	}

	/**
	 * Soft-deletes one event by setting its consumed flag, leaving the row in place.
	 */
	@JsonMethod("/evt/consume")
	@Operation(summary = "Consume Evt (soft delete)",
			method = "POST",
			tags = { "Evt" })
	@Parameter(name = "id",
			in = ParameterIn.PATH,
			description = "Numeric unid, or string UUID, of the Evt",
			required = true,
			schema = @Schema(type = "string"))
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object"))
			})
	Object consumeEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Only allow admins of any kind
		enforcer.verifyAuthorizationIgnoreBindingDetails(AppPrivRole.ANY_ADMIN);
		// The id is read from the request before the transaction opens.
		final IdBundle idBundle = core.getIdBundle(Evt.class, request);
		DbFacade.beginTransactionIfNotActive(session);
		// Fetch the event
		final Evt evt = JsonServletCore.getByIdBundle(
				Evt.class,
				idBundle,
				session);
		// An unknown id gives 404 before any permission check runs.
		if (evt == null) {
			throw new NotFoundException();
		}
		// Sanity check: make sure the caller is allowed to update the event
		if (!core.allowUpdate(Evt.class, enforcer, evt)) {
			logger.info(JsonServletCore.logPrefix(user) +
					"consumeEvt(" + Evt.class.getSimpleName() + "): " +
					"!core.allowUpdate()");
			throw new ForbiddenException();
		}
		// Set the consumed flag to true (soft delete)
		evt.setConsumed(true);
		// The change is written through the open transaction, and the updated instance is
		// returned.
		session.update(evt);
		logger.info(JsonServletCore.logPrefix(user) + "Consumed Evt " + Logging.evtToString(evt));
		final JSONObject jsonResult = new JSONObject();
		jsonResult.put(
				"instance",
				core.toJson(
						evt,
						enforcer));
		return jsonResult;
	}

	/**
	 * Marks a filtered page of events as consumed. "count" is the total number of matches, whether
	 * already consumed or not, while "consumed" counts only the events changed by this call. For
	 * example, a page of 100 with 30 already consumed reports consumed 70.
	 */
	@JsonMethod("/evt/consumeList")
	@Operation(summary = "Consume (soft delete) multiple Evts matching filter criteria",
			method = "POST",
			tags = { "Evt" })
	@SecurityRequirement(name = "APIKeyAuth")
	@ApiResponse(responseCode = "200",
			description = "OK",
			content = {
				@Content(mediaType = "application/json",
						schema = @Schema(
								type = "object"))
			})
	Object consumeMultipleEvt(
			final HttpServletRequest request,
			final WebAppAuthenticatedUser user,
			final WebAppRestrictionEnforcer enforcer,
			final Session session,
			@SuppressWarnings("unused")
			final List<Runnable> postCommitTasks)
					throws Exception {
		// Only allow admins of any kind
		enforcer.verifyAuthorizationIgnoreBindingDetails(AppPrivRole.ANY_ADMIN);
		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request,
				"offset",
				null);
		final int max = HTTP.getOptionalIntegerParameter(request,
				"max",
				100);
		final boolean ascending = NullSafe.equals(HTTP.getOptionalStringParameter(
				request,
				"order",
				"desc"), "asc");
		CriteriaBuilder criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		if (offset != null) {
			criteria.setFirstResult(offset);
		}
		if (max >= 0) {
			criteria.setMaxResults(max);
		}
		if (ascending) {
			criteria.addOrder(Property.forName("unid").asc());
		} else {
			criteria.addOrder(Property.forName("unid").desc());
		}
		@SuppressWarnings("unchecked")
		final List<Evt> listResult = enforcer.viewableSublist(criteria.list());
		// Fresh criteria for the total count, without paging or ordering.
		criteria = enforcer.viewableCriteria(
				DbFacade.createCriteriaBuilder(session, Evt.class),
				Evt.class);
		JsonServletCore.applyRestrictionFromParams(
				core.objectModel,
				Evt.class,
				request,
				session,
				criteria,
				user);
		// Get the total count to return to the client
		final Long objCount = ((Number) criteria.getCriteria().
				setProjection(Projections.rowCount()).
				uniqueResult()).longValue();
		// Now consume all of the entries in the list returned.
		DbFacade.beginTransactionIfNotActive(session);
		// Counts only the events this call actually changes.
		int consumed = 0;
		logger.info(JsonServletCore.logPrefix(user) + "Consuming " + listResult.size() + " Evt");
		for (final Evt evt : listResult) {
			// Skip already-consumed events
			if (!evt.isConsumed()) {
				evt.setConsumed(true);
				session.update(evt);
				consumed++;
				logger.info(JsonServletCore.logPrefix(user) + " " + Logging.evtToString(evt));
			}
		}
		final JSONObject jsonResult = new JSONObject();
		if (offset != null) {
			jsonResult.put("offset", offset);
		}
		if (max >= 0) {
			jsonResult.put("max", max);
		}
		if (objCount != null) {
			jsonResult.put("count", objCount.intValue());
		}
		jsonResult.put("consumed", consumed);
		return jsonResult;
	}
}
