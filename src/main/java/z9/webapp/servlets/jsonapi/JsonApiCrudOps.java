/*
 * Runs JSON API operations for any object-model class. Every public operation first checks that
 * the class is in the model, then asks the restriction enforcer at class level and again at object
 * level. It then loads or builds the object, applies the JSON body, form parameters or CSV cells,
 * validates, stamps change-tracking fields and writes through the Hibernate session. Inserts,
 * whether a plain save, an upsert or a new import row, share insert, and all refusals go through
 * forbidden so they are logged the same way. Each public operation takes the same six arguments.
 */
package z9.webapp.servlets.jsonapi;

import au.com.bytecode.opencsv.CSVReader;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.json.JSONArray;
import org.json.JSONObject;

import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.annotations.PropertyFilter;
import z9.meta.intermediate.Session_ObjRefResolver;
import z9.om.ChangeTracked;
import z9.om.IntUnique;
import z9.om.Uuidable;
import z9.om.Versioned;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;
import z9.xml.BaseTypedList;

/**
 * The JSON API's operations on any class of the object model: list, search, show, create (a new
 * object to fill in), save (insert), edit (an object to change), update, delete and import. An
 * object is given as JSON (the request's body) or as form parameters; a show, save, edit or update
 * replies {"instance": ...}.
 */
public class JsonApiCrudOps {

	/**
	 * The logger is named by literal strings so its name does not follow the class name.
	 */
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(JsonApiCrudOps.class, "z9.webapp.servlets.jsonapi", "JsonApiCrudOps");

	/**
	 * Supplies the object model, JSON conversion, validation, id parsing and the user's language.
	 */
	private final JsonServletCore core;

	public JsonApiCrudOps(JsonServletCore core) {
		this.core = core;
	}

	/**
	 * Acts as a guard: a class the model does not know makes IllegalArgumentException, before any
	 * permission check or database access.
	 */
	private ClassMeta<?> classMeta(Class<?> type) {
		final ClassMeta<?> cm = core.objectModel.findByPojoClass(type);
		if (cm == null) {
			throw new IllegalArgumentException("Illegal type parameter: " + type);
		}
		return cm;
	}

	/**
	 * Always throws after logging who was refused, which operation and which class. Callers
	 * therefore never run the lines after their call to it.
	 */
	private static void forbidden(WebAppAuthenticatedUser u, String what, Class<?> type) {
		logger.info(JsonServletCore.logPrefix(u) + what + "(" + type.getSimpleName() + "): refused");
		throw new ForbiddenException();
	}

	private JSONObject instance(Object o, HttpServletRequest request, WebAppRestrictionEnforcer e) {
		// The optional propertyFilter parameter controls which properties the JSON carries.
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		return new JSONObject().put("instance", core.toJson(o, e, propertyFilter));
	}

	//---------------------------------------------------------------------
	// Lists

	/**
	 * The objects, paged (offset, max; a negative max is no limit), ordered (sort, default unid;
	 * order=desc) and restricted by the restriction parameters: {offset?, max?, count,
	 * instanceList}, or with format=xml the XML list.
	 */
	public Object getAllOfType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		// Passes a null q, so the list is filtered by the restriction parameters instead of by a
		// search.
		return list(type, null, request, u, e, s);
	}

	/**
	 * As getAllOfType, restricted to the objects with the text q in a text property, or q as their
	 * unid; without q, the list.
	 */
	public Object searchAllOfType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		final String q = HTTP.getOptionalStringParameter(request, "q", null);
		// A blank q counts as none, so q="  " lists by the restriction parameters rather than
		// searching.
		return list(type, NullSafe.isNullOrBlank(q) ? null : q, request, u, e, s);
	}

	/**
	 * Builds a fresh, unpaged builder on each call, so the count query can repeat the same filter
	 * without offset or max. A search and the restriction parameters are exclusive, and q wins
	 * when both are given.
	 */
	private CriteriaBuilder criteria(Class<?> type, @CheckForNull String q, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s)
			throws Exception {
		final CriteriaBuilder cb = e.viewableCriteria(DbFacade.createCriteriaBuilder(s, type), type);
		if (q != null) {
			DbFacade.searchCriteria(cb.getCriteria(), type, q);
		} else {
			JsonServletCore.applyRestrictionFromParams(core.objectModel, type, request, s, cb, u);
		}
		return cb;
	}

	private Object list(Class<?> type, @CheckForNull String q, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s) throws Exception {
		// Only the class check matters here; the returned metadata is not needed.
		classMeta(type);
		if (!e.allowViewClass(type)) {
			forbidden(u, "getAllOfType", type);
		}
		// A negative offset is refused, while max is read as a plain integer so that -1 can mean
		// no limit.
		final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
		final Integer max = HTTP.getOptionalIntegerParameter(request, "max", null);
		final CriteriaBuilder cb = criteria(type, q, request, u, e, s);
		if (offset != null) {
			cb.setFirstResult(offset);
		}
		if ((max != null) && (max >= 0)) {
			cb.setMaxResults(max);
		}
		// Sorting is descending only for the exact text "desc"; "DESC" or any other value sorts
		// ascending.
		final boolean asc = !NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", null), "desc");
		final String sort = HTTP.getOptionalStringParameter(request, "sort", "unid");
		// The collation depends on the user's language, so text columns sort in that language's
		// order.
		cb.addOrder(DbFacade.order(sort, asc, DbFacade.collation(type, sort, s, core.getLanguage(request, u))));
		// Filtering happens after paging, so a page can hold fewer than max objects when some are
		// not viewable.
		final List<?> list = e.viewableSublist(cb.list());

		if (NullSafe.equals(HTTP.getOptionalStringParameter(request, "format", null), "xml")) {
			// An XML list needs a typed list class for the type; a type with none gives 400.
			final Class<? extends BaseTypedList> typedListClass = core.objectModel.getTypedListClass(type);
			if (typedListClass == null) {
				throw new BadRequestException("No XML list of " + type.getSimpleName());
			}
			final BaseTypedList typedList = typedListClass.getDeclaredConstructor().newInstance();
			typedList.getList().addAll(list);
			// Passes the enforcer so the XML writer applies allowView to the objects it writes.
			return core.objectModel.xml().toXmlString_JAXB(typedList, true, true, null, ObjectModel.NO_NAMESPACE_URI, e.getObjectModelRestrictionEnforcer());
		}
		final JSONObject result = new JSONObject();
		if (q != null) {
			result.put("q", q);
		}
		if (offset != null) {
			// Only the paging values the request gave are echoed back; a negative max is left out.
			result.put("offset", (int) offset);
		}
		if ((max != null) && (max >= 0)) {
			result.put("max", (int) max);
		}
		// Paging may cut the list short: the count then comes from a query of its own.
		final boolean paged = ((offset != null) && (offset != 0)) || (max != null);
		// With offset=20, max=10 and 35 matching rows, the list holds 10 and count is 35. With no
		// offset and no max, the list is complete and its size is used. A max of -1 still runs the
		// count query, because max is non-null.
		result.put("count", paged ? ((Number) criteria(type, q, request, u, e, s).getCriteria().setProjection(Projections.rowCount()).uniqueResult()).intValue() : list.size());
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		result.put("instanceList", core.toJson(list, e, propertyFilter));
		return result;
	}

	//---------------------------------------------------------------------
	// One object

	private Object get(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, Session s) {
		// An id that matches no row gives 404 rather than null.
		final Object o = JsonServletCore.getByIdBundle(type, core.getIdBundle(type, request), s);
		if (o == null) {
			throw new NotFoundException();
		}
		return o;
	}

	public Object getByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		// The class is checked before the lookup, so a class refusal comes before any 404.
		classMeta(type);
		if (!e.allowViewClass(type)) {
			forbidden(u, "getByType", type);
		}
		final Object o = get(type, request, u, s);
		// Checked again per object, which is where a notification not owned by the user is
		// refused.
		if (!e.allowView(o)) {
			forbidden(u, "getByType", type);
		}
		return instance(o, request, e);
	}

	/**
	 * A new object of the type, with the user's defaults, not saved.
	 */
	public Object createByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		classMeta(type);
		if (!e.allowCreateClass(type)) {
			forbidden(u, "createByType", type);
		}
		// Requires a no-argument constructor; nothing is saved and no transaction is started.
		final Object o = type.getDeclaredConstructor().newInstance();
		e.defaultNewInstanceProperties(o, core.daemonGlobals.daemonConfig, s);
		return instance(o, request, e);
	}

	/**
	 * The object, for a user who may change it.
	 */
	public Object editByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		// Checks the same rights as updateByType, so a client sees a refusal before it edits, but
		// nothing is changed here.
		classMeta(type);
		if (!e.allowUpdateClass(type)) {
			forbidden(u, "editByType", type);
		}
		final Object o = get(type, request, u, s);
		if (!e.allowUpdate(o)) {
			forbidden(u, "editByType", type);
		}
		return instance(o, request, e);
	}

	/**
	 * Inserts the object the request gives (its JSON body, or its form parameters).
	 */
	public Object saveByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		classMeta(type);
		if (!e.allowCreateClass(type)) {
			forbidden(u, "saveByType", type);
		}
		final Object o;
		// The JSON content decides which class is built, so the result is checked to be an
		// instance of the requested type.
		if (JsonServletCore.hasJsonFormData(request)) {
			o = core.objectModel.fromIntermediate(core.objectModel.json().jsonToObjContent(JsonServletCore.parseJsonFormData(request), type), new ArrayList<>(),
					new Session_ObjRefResolver(s));
			if (!type.isInstance(o)) {
				throw new BadRequestException(o.getClass().getSimpleName() + " is not a " + type.getSimpleName());
			}
		} else {
			// Without a JSON body, a new object gets the form parameters applied onto its
			// defaults.
			o = type.getDeclaredConstructor().newInstance();
			core.objectModel.uriForm().applyParamsAsDelta(o, JsonServletCore.parseAnyFormData(request, u), s);
		}
		insert(o, request, u, e, s);
		return instance(o, request, e);
	}

	/**
	 * Used by save, by upsert and by import rows that match no object. Defaults and automatic
	 * properties are set before the permission and validation checks, so those checks see the
	 * object as it will be stored.
	 */
	private void insert(Object o, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s) throws Exception {
		if (o instanceof IntUnique) {
			((IntUnique) o).setUnid(null);
		}
		if (o instanceof Versioned) {
			((Versioned) o).setVersion(null);
		}
		e.defaultNewInstanceProperties(o, core.daemonGlobals.daemonConfig, s);
		DbFacade.setAutoProperties(o);
		if (!e.allowCreate(o)) {
			forbidden(u, "saveByType", o.getClass());
		}
		// A null versionBefore tells validation there was no earlier version.
		checkValid(o, null, request, u, e);
		if (o instanceof ChangeTracked) {
			final Date now = new Date();
			// Created and last-modified get the same instant and username on an insert.
			DbFacade.setCreated((ChangeTracked) o, now, u.getUsername());
			DbFacade.setLastModified((ChangeTracked) o, now, u.getUsername());
		}
		// Starts a transaction only if none is active, so all the rows of one import share a
		// transaction.
		DbFacade.beginTransactionIfNotActive(s);
		// After the flush below, the object carries its database-assigned unid and version.
		s.save(o);
		// Written now, so the reply shows the version the object gets.
		s.flush();
		logger.info(JsonServletCore.logPrefix(u) + "saved " + z9.util.Logging.toRefString(o));
	}

	/**
	 * A null error list means valid. Otherwise the 400 reply carries the errors and the object's
	 * JSON, so the client can show both together.
	 */
	private void checkValid(Object o, @CheckForNull Integer versionBefore, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e) throws Exception {
		final JSONArray errors = core.validate(o, versionBefore, request, u);
		if (errors != null) {
			throw new BadRequestException("Validation errors", new JSONObject().put("errors", errors).put("instance", core.toJson(o, e)).toString());
		}
	}

	/**
	 * Applies the request's JSON body or form parameters to the object named by its id; a
	 * version given that is not the object's is refused. With upsert=true, an id that is a UUID
	 * no object has inserts a new object with that UUID.
	 */
	public Object updateByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		classMeta(type);
		if (!e.allowUpdateClass(type)) {
			forbidden(u, "updateByType", type);
		}
		final IdBundle<?> idBundle = core.getIdBundle(type, request);
		// Copied into a new map so the keys below can be removed without touching the parsed form
		// data.
		final Map<String, Object> params = new LinkedHashMap<>(JsonServletCore.parseAnyFormData(request, u));
		final Object clientVersion = params.remove("version");
		params.remove("unid");
		params.remove("class");
		Object o = JsonServletCore.getByIdBundle(type, idBundle, s);
		if (o == null) {
			// Upsert needs both a UUID id and upsert=true; the default is false.
			if ((idBundle.uuid == null) || !Boolean.TRUE.equals(HTTP.getOptionalBooleanParameter(request, "upsert", false))) {
				throw new NotFoundException();
			}
			o = type.getDeclaredConstructor().newInstance();
			core.objectModel.uriForm().applyParamsAsDelta(o, params, s);
			((Uuidable) o).setUuid(idBundle.uuid);
			// Insertion checks allowCreate, while allowUpdate is not asked on this path.
			insert(o, request, u, e, s);
			return instance(o, request, e);
		}
		if (!e.allowUpdate(o)) {
			forbidden(u, "updateByType", type);
		}
		final Integer versionBefore;
		try {
			// A version arrives as a string, an array or a list, so it is flattened first. ["7"]
			// gives 7, while "7,8" or "x" gives 400.
			versionBefore = (clientVersion == null) ? null : Integer.valueOf(HTTP.convertSingletonsToStrings(Map.of("v", clientVersion)).get("v"));
		} catch (NumberFormatException ex) {
			throw new BadRequestException("Invalid version");
		}
		// The version is parsed before any change is applied, so a bad version leaves the object
		// untouched.
		core.objectModel.uriForm().applyParamsAsDelta(o, params, s);
		checkValid(o, versionBefore, request, u, e);
		if (o instanceof ChangeTracked) {
			DbFacade.setLastModified((ChangeTracked) o, new Date(), u.getUsername());
		}
		DbFacade.beginTransactionIfNotActive(s);
		// Flushed before replying, so the JSON shows the stored state.
		s.update(o);
		s.flush();
		logger.info(JsonServletCore.logPrefix(u) + "updated " + z9.util.Logging.toRefString(o));
		return instance(o, request, e);
	}

	/**
	 * Deletes the object named by the request's id; replies {}.
	 */
	public Object deleteByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		classMeta(type);
		// Loads the object before any permission check, so an unknown id gives 404 first. There is
		// no class-level check; core.allowDelete decides.
		final Object o = get(type, request, u, s);
		if (!core.allowDelete(type, e, o)) {
			forbidden(u, "deleteByType", type);
		}
		DbFacade.beginTransactionIfNotActive(s);
		// Unlike save and update, there is no flush here, so the delete reaches the database when
		// the session is next flushed.
		s.delete(o);
		logger.info(JsonServletCore.logPrefix(u) + "deleted " + z9.util.Logging.toRefString(o));
		return new JSONObject();
	}

	/**
	 * Reads objects from the CSV body, in the columns the type's CSV export writes: a row whose
	 * "uuid" names an object updates it, any other row inserts one. Empty cells are left out. One
	 * row that cannot be taken refuses them all. Replies {count, instanceList}.
	 */
	public Object importByType(Class<?> type, HttpServletRequest request, WebAppAuthenticatedUser u, WebAppRestrictionEnforcer e, Session s, List<Runnable> c) throws Exception {
		classMeta(type);
		// Import needs both create and update rights, because any row may do either.
		if (!e.allowCreateClass(type) || !e.allowUpdateClass(type)) {
			forbidden(u, "importByType", type);
		}
		// The whole body is read into memory; the first row is the header and the others are data.
		final List<String[]> rows = new CSVReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)).readAll();
		if (rows.isEmpty()) {
			throw new BadRequestException("No header row");
		}
		final String[] header = rows.get(0);
		final List<Object> imported = new ArrayList<>();
		for (String[] row : rows.subList(1, rows.size())) {
			final Map<String, Object> params = new LinkedHashMap<>();
			// The loop stops at the shorter of the header and the row, so extra cells are ignored
			// and missing ones are treated as empty.
			for (int i = 0; (i < header.length) && (i < row.length); i++) {
				// The unid and version columns are skipped, so the matched object keeps its own
				// values and a new one gets the database's. For example, header [unid, uuid, name]
				// with row [5, "", Bob] gives {name: Bob} and inserts a new object.
				if (!row[i].isEmpty() && !header[i].equals("unid") && !header[i].equals("version")) {
					params.put(header[i], row[i]);
				}
			}
			final Object uuid = params.get("uuid");
			// A UUID that no object has leads to a new object that keeps that UUID through the
			// parameters.
			final Object existing = (uuid == null) ? null : DbFacade.findByUuid(s, type, uuid.toString());
			final Object o = (existing != null) ? existing : type.getDeclaredConstructor().newInstance();
			core.objectModel.uriForm().applyParamsAsDelta(o, params, s);
			if (existing == null) {
				// Each new row is flushed inside insert; updated rows are written by the single
				// flush after the loop.
				insert(o, request, u, e, s);
			} else {
				if (!e.allowUpdate(o)) {
					forbidden(u, "importByType", type);
				}
				// Updated rows are validated with no earlier version, so no version is compared.
				checkValid(o, null, request, u, e);
				if (o instanceof ChangeTracked) {
					DbFacade.setLastModified((ChangeTracked) o, new Date(), u.getUsername());
				}
				DbFacade.beginTransactionIfNotActive(s);
				s.update(o);
			}
			imported.add(o);
		}
		// When no row was taken, no transaction was begun and nothing is flushed.
		if (DbFacade.transactionActive(s)) {
			s.flush();
		}
		return new JSONObject().put("count", imported.size()).put("instanceList", core.toJson(imported, e));
	}

	/**
	 * The unid the request's id gives; a UUID is not taken here.
	 */
	public Serializable getIdObj(Class<?> type, HttpServletRequest request) {
		// Gives 12 for unid=12, while a request that names the object only by UUID gives 400.
		final IdBundle<?> idBundle = core.getIdBundle(type, request);
		if (idBundle.unid == null) {
			throw new BadRequestException("A numeric unid is needed");
		}
		return idBundle.unid;
	}
}
