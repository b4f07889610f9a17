/*
 * Holds the state and helpers shared by every handler: the daemon's globals, a DbFacade for
 * sessions, the database's object model and a separate API-only model. Replies pass objects
 * through an object model with the request's restriction enforcer before turning them into JSON.
 * Ids come from the path attribute that JsonApiServer sets or from an "id" parameter, and a JSON
 * body is read once and cached on the request. List requests turn "...Restriction..." parameters
 * into Hibernate criteria, with device restrictions as a sub-query over Dev ids. validate checks
 * an object's annotated getters and its version.
 */
package z9.webapp.servlets.jsonapi;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.Column;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.json.JSONArray;
import org.json.JSONObject;

import z9.daemon.Z9DaemonGlobals;
import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.DevStateRecordCache;
import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.ObjectModelException;
import z9.meta.PropertyMeta;
import z9.meta.annotations.PropertyFilter;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.om.AllObjectModelClasses;
import z9.om.IntUnique;
import z9.om.Versioned;
import z9.om.cred.Cred;
import z9.om.cred.priv.PrivType;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.GeneralDevRestriction;
import z9.presentation.Messages;
import z9.presentation.StringFormatter;
import z9.util.UnobfuscatedLoggerFactory;
import z9.validation.DeleteValidationSuppressor;
import z9.validation.HeadlessValidationMgr;
import z9.validation.SafeHtml;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webserver.BadRequestException;

/**
 * What the JSON API's handlers share: the object models, the database, the daemon's globals, and
 * the reading of requests and writing of replies.
 */
public class JsonServletCore {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(JsonServletCore.class, "z9.webapp.servlets.jsonapi", "JsonServletCore");

	/**
	 * The request attribute holding the id in the request's path.
	 */
	public static final String ID_ATTRIBUTE = "z9.jsonapi.id";
	/**
	 * Caches the parsed JSON body on the request, since the body's input stream can be read only
	 * once.
	 */
	private static final String JSON_ATTRIBUTE = "z9.jsonapi.json";

	public final Z9DaemonGlobals daemonGlobals;
	/**
	 * The database manager at start, for its object model; sessions come through dbFacade, which
	 * follows the daemon's current one after a restart.
	 */
	public final DbMgr dbMgr;
	public final DbFacade dbFacade;
	public final ObjectModel objectModel;
	/**
	 * The model of the API's own transfer objects.
	 */
	public final ObjectModel objectModel_ApiOnly;

	public JsonServletCore(Z9DaemonGlobals daemonGlobals) {
		this.daemonGlobals = daemonGlobals;
		this.dbMgr = daemonGlobals.dbMgr;
		this.dbFacade = new DbFacade(logger, daemonGlobals);
		this.objectModel = dbMgr.getObjectModel();
		// Built from the API-only class list, kept apart from the database's model.
		this.objectModel_ApiOnly = new ObjectModel().configure(AllObjectModelClasses.API_ONLY);
	}

	public static String logPrefix(WebAppAuthenticatedUser user) {
		return "[" + user + "] ";
	}

	/**
	 * The language of the user's holder, else the request's.
	 */
	public String getLanguage(HttpServletRequest request, WebAppAuthenticatedUser user) {
		return (user.getLanguage() != null) ? user.getLanguage() : request.getLocale().getLanguage();
	}

	public StringFormatter getStringFormatter(HttpServletRequest request, WebAppAuthenticatedUser user) {
		return StringFormatter.INSTANCE(getLanguage(request, user));
	}

	//---------------------------------------------------------------------
	// Replies

	/**
	 * An object as a JSONObject, a list as a JSONArray of the objects the user may view.
	 */
	public Object toJson(Object objOrList, WebAppRestrictionEnforcer enforcer) {
		return toJson(objOrList, enforcer, null);
	}

	public Object toJson(Object objOrList, WebAppRestrictionEnforcer enforcer, @CheckForNull PropertyFilter propertyFilter) {
		// The enforcer's object-model form decides what the intermediate form keeps, so the JSON
		// holds only what the user may view.
		return objectModel.json().toJson(objectModel.toIntermediate(objOrList, enforcer.getObjectModelRestrictionEnforcer(), propertyFilter));
	}

	public Object toJsonApiOnly(Object objOrList, WebAppRestrictionEnforcer enforcer) {
		return toJsonApiOnly(objOrList, enforcer, null);
	}

	public Object toJsonApiOnly(Object objOrList, WebAppRestrictionEnforcer enforcer, @CheckForNull PropertyFilter propertyFilter) {
		return objectModel_ApiOnly.json().toJson(objectModel_ApiOnly.toIntermediate(objOrList, enforcer.getObjectModelRestrictionEnforcer(), propertyFilter));
	}

	/**
	 * Only wraps the message; JsonApiServer.failed answers it with 400.
	 */
	public static BadRequestException buildSecureBadRequestException(String message) {
		return new BadRequestException(message);
	}

	//---------------------------------------------------------------------
	// Ids and lookups

	/**
	 * The id in the request's path (or its "id" parameter): a number is a unid, anything else a
	 * UUID.
	 */
	public <T> IdBundle<T> getIdBundle(Class<T> cls, HttpServletRequest request) {
		// The id from the path takes precedence over an "id" parameter.
		Object id = request.getAttribute(ID_ATTRIBUTE);
		if (id == null) {
			id = request.getParameter("id");
		}
		if ((id == null) || id.toString().isBlank()) {
			throw new BadRequestException("No id");
		}
		final String s = id.toString().trim();
		// At most nine digits always fit an int, so Integer.valueOf cannot overflow: "42" is unid
		// 42, while "1234567890" or "ab-12" is taken as a UUID.
		return s.matches("\\d{1,9}") ? new IdBundle<>(cls, Integer.valueOf(s), null) : new IdBundle<>(cls, null, s);
	}

	@CheckForNull
	public static <T> T getByIdBundle(Class<T> cls, IdBundle<?> idBundle, Session session) {
		// Null when nothing has that unid or UUID; the caller decides how to answer that.
		return (idBundle.unid != null) ? session.get(cls, idBundle.unid) : DbFacade.findByUuid(session, cls, idBundle.uuid);
	}

	public boolean allowUpdate(Class<?> cls, WebAppRestrictionEnforcer enforcer, Object obj) {
		// Both update and delete first need update rights on the class as a whole.
		return enforcer.allowUpdateClass(cls) && enforcer.allowUpdate(obj);
	}

	public boolean allowDelete(Class<?> cls, WebAppRestrictionEnforcer enforcer, Object obj) {
		return enforcer.allowUpdateClass(cls) && enforcer.allowDelete(obj);
	}

	/**
	 * The constant of that name; null for none; a bad request for an unknown name.
	 */
	@CheckForNull
	public static <E extends Enum<E>> E fromEnumStr(Class<E> cls, @CheckForNull String s) {
		if (s == null) {
			return null;
		}
		try {
			// Names are matched exactly after trimming, so case matters: " X " finds the constant
			// X, but " x " does not.
			return Enum.valueOf(cls, s.trim());
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Invalid " + cls.getSimpleName() + ": " + s);
		}
	}

	public static PrivType toPrivType(String s) {
		return fromEnumStr(PrivType.class, s);
	}

	public static DevType toDevType(String s) {
		return fromEnumStr(DevType.class, s);
	}

	/**
	 * The objects of the list that are of the exported class.
	 */
	public static List<Object> csvExportableSublist(Class<?> cls, List<?> list) {
		final List<Object> result = new ArrayList<>();
		for (Object o : list) {
			// Unwraps Hibernate proxies before the test, since a proxy need not be an instance of
			// the concrete class; the list returns the unwrapped objects, in their order.
			if (cls.isInstance(ObjectModel.deProxy(o))) {
				result.add(ObjectModel.deProxy(o));
			}
		}
		return result;
	}

	//---------------------------------------------------------------------
	// Request bodies

	public static boolean hasJsonFormData(HttpServletRequest request) {
		// Lower-cased so that "Application/JSON; charset=UTF-8" matches too.
		return (request.getContentType() != null) && request.getContentType().toLowerCase().startsWith("application/json");
	}

	/**
	 * The request's JSON body; an empty body is an empty object.
	 */
	public static JSONObject parseJsonFormData(HttpServletRequest request) throws IOException {
		JSONObject result = (JSONObject) request.getAttribute(JSON_ATTRIBUTE);
		if (result == null) {
			final String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A blank body becomes an empty object; malformed JSON throws JSONException, which
			// JsonApiServer answers with 400.
			result = body.isBlank() ? new JSONObject() : new JSONObject(body);
			request.setAttribute(JSON_ATTRIBUTE, result);
		}
		return result;
	}

	/**
	 * The values the request's body carries: a JSON object's members, a multipart form's fields,
	 * or the form parameters (a string, or an array of strings for a repeated one).
	 */
	public static Map<String, Object> parseAnyFormData(HttpServletRequest request, WebAppAuthenticatedUser user) throws IOException {
		final Map<String, Object> result = new LinkedHashMap<>();
		if (hasJsonFormData(request)) {
			final JSONObject json = parseJsonFormData(request);
			for (String key : json.keySet()) {
				// Values keep their org.json types, such as nested objects, arrays and numbers,
				// rather than being turned into strings.
				result.put(key, json.get(key));
			}
		} else if ((request.getContentType() != null) && request.getContentType().toLowerCase().startsWith("multipart/")) {
			// Only plain form fields are kept: uploaded files are skipped, and a repeated field
			// keeps its last value.
			for (DiskFileItem item : new JakartaServletDiskFileUpload().parseRequest(request)) {
				if (item.isFormField()) {
					result.put(item.getFieldName(), item.getString(StandardCharsets.UTF_8));
				}
			}
		} else {
			// One value stays a string and several stay a String[]: a=1&b=2&b=3 gives a="1" and
			// b=["2","3"].
			request.getParameterMap().forEach((k, v) -> result.put(k, (v.length == 1) ? v[0] : v));
		}
		return result;
	}

	//---------------------------------------------------------------------
	// Restrictions

	/**
	 * Reads the restriction parameters ("xxxRestriction.yyys", repeated for several values, and
	 * "xxxRestriction.invert"): those on devices into a GeneralDevRestriction; any other restricts
	 * the class's enum property xxx (privTypeRestriction restricts creds by their template).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static ParsedRestrictionParams createRestrictionFromParams(ObjectModel objectModel, Class<?> cls, HttpServletRequest request, Session session,
			WebAppAuthenticatedUser user) throws ObjectModelException, UnresolvableObjRefException {
		final ParsedRestrictionParams result = new ParsedRestrictionParams();
		final ClassMeta<GeneralDevRestriction> devRestrictionMeta = objectModel.getByPojoClass(GeneralDevRestriction.class);
		final Map<String, Object> devParams = new TreeMap<>();
		final Map<String, List<String>> values = new TreeMap<>();
		final Set<String> inverted = new HashSet<>();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			// Splits at the first dot only: "devTypeRestriction.devTypes" gives
			// "devTypeRestriction" and "devTypes". A name without a dot, or whose first part does
			// not end in Restriction, is not a restriction.
			final String[] key = e.getKey().split("\\.", 2);
			if ((key.length < 2) || !key[0].endsWith("Restriction")) {
				continue;
			}
			// A prefix that names a property of GeneralDevRestriction marks a device parameter;
			// device parameters are kept whole and applied together below.
			if (devRestrictionMeta.getPropertyMeta(key[0]) != null) {
				devParams.put(e.getKey(), (e.getValue().length == 1) ? e.getValue()[0] : e.getValue());
			} else if (key[1].equals("invert")) {
				// Only the first value counts, and only "true", in any case, inverts.
				if (Boolean.parseBoolean(e.getValue()[0])) {
					inverted.add(key[0]);
				}
			} else {
				// Any other suffix adds its values to its prefix's list, so several parameter
				// names with one prefix form one list.
				values.computeIfAbsent(key[0], k -> new ArrayList<>()).addAll(List.of(e.getValue()));
			}
		}
		if (!devParams.isEmpty()) {
			// A device restriction needs the class to be a device or to have a "dev" property,
			// which applyRestrictionFromParams matches against.
			if (!Dev.class.isAssignableFrom(cls) && (objectModel.getByPojoClass(cls).getPropertyMeta("dev") == null)) {
				throw new BadRequestException("No device restriction applies to " + cls.getSimpleName());
			}
			result.generalDevRestriction = new GeneralDevRestriction();
			// The collected parameters are applied to the new restriction as a delta, the way a
			// form's parameters would be.
			objectModel.uriForm().applyParamsAsDelta(result.generalDevRestriction, devParams, session);
		}
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			// Strips the suffix: "fooRestriction" restricts the property "foo".
			final String property = e.getKey().substring(0, e.getKey().length() - "Restriction".length());
			final Criterion criterion;
			if ((cls == Cred.class) && property.equals("privType")) {
				final Set<Integer> unids = new HashSet<>();
				for (String v : e.getValue()) {
					unids.addAll(DbFacade.credTemplateUnids(session, toPrivType(v)));
				}
				// Takes the union of the templates of each named PrivType; when none has a
				// template, "1=0" matches no cred.
				criterion = unids.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in("credTemplate.unid", unids);
			} else {
				final PropertyMeta pm = objectModel.getByPojoClass(cls).getPropertyMeta(property);
				// Only single enum properties can be restricted; an unknown name, a collection or
				// a property that is not an enum is a bad request.
				if ((pm == null) || pm.isCollection() || !pm.getValueClass().isEnum()) {
					throw new BadRequestException("Unknown restriction for " + cls.getSimpleName() + ": " + e.getKey());
				}
				final List<Object> constants = new ArrayList<>();
				for (String v : e.getValue()) {
					// An unknown constant is a bad request, through fromEnumStr.
					constants.add(fromEnumStr((Class) pm.getValueClass(), v));
				}
				criterion = Restrictions.in(property, constants);
			}
			// An inverted restriction keeps the rows outside the list: fooRestriction.foos=A with
			// fooRestriction.invert=true keeps every row whose foo is not A.
			result.criteria.add(inverted.contains(e.getKey()) ? Restrictions.not(criterion) : criterion);
		}
		return result;
	}

	public static void applyRestrictionFromParams(ObjectModel objectModel, Class<?> cls, HttpServletRequest request, Session session, CriteriaBuilder criteriaBuilder,
			WebAppAuthenticatedUser user) throws ObjectModelException, UnresolvableObjRefException {
		applyRestrictionFromParams(cls, createRestrictionFromParams(objectModel, cls, request, session, user), session, criteriaBuilder);
	}

	/**
	 * Adds the parsed restrictions to the criteria of cls: a device restriction restricts a
	 * device, or the device of an object with one ("dev").
	 */
	public static void applyRestrictionFromParams(Class<?> cls, ParsedRestrictionParams params, Session session, CriteriaBuilder criteriaBuilder) {
		// Plain criteria are added whether or not there is a device restriction.
		for (Criterion c : params.criteria) {
			criteriaBuilder.add(c);
		}
		final GeneralDevRestriction r = params.generalDevRestriction;
		if ((r == null) || r.isEmpty()) {
			return;
		}
		// Only the parts handled below can become a database query, so a restriction with any
		// other part is refused.
		if (!DevStateRecordCache.canEvaluate(r)) {
			throw new BadRequestException("Devices are restricted only by device, type, sub-type, module and use");
		}
		final List<Integer> devUnids = new ArrayList<>();
		r.getSpecificDevRestriction().getDevs().forEach(d -> devUnids.add(d.getUnid()));
		final List<Class<?>> devClasses = new ArrayList<>();
		r.getDevTypeRestriction().getDevTypes().forEach(t -> devClasses.add(DbFacade.devClass(t)));
		// A sub-query of the ids of matching devices, narrowed by each part of the restriction
		// that is set.
		final DetachedCriteria devs = DetachedCriteria.forClass(Dev.class).setProjection(Projections.id());
		restrict(devs, "unid", r.getSpecificDevRestriction().isEmpty(), devUnids, r.getSpecificDevRestriction().getInvert());
		// Device types are matched on the entity's class, through the class each type maps to.
		restrict(devs, "class", r.getDevTypeRestriction().isEmpty(), devClasses, r.getDevTypeRestriction().getInvert());
		restrict(devs, "devSubType", r.getDevSubTypeRestriction().isEmpty(), r.getDevSubTypeRestriction().getDevSubTypes(), r.getDevSubTypeRestriction().getInvert());
		restrict(devs, "devMod", r.getDevModRestriction().isEmpty(), r.getDevModRestriction().getDevMods(), r.getDevModRestriction().getInvert());
		restrict(devs, "devUse", r.getDevUseRestriction().isEmpty(), r.getDevUseRestriction().getDevUses(), r.getDevUseRestriction().getInvert());
		// Devices are matched by their own unid, other objects by their dev reference.
		criteriaBuilder.add(Subqueries.propertyIn(Dev.class.isAssignableFrom(cls) ? "unid" : "dev", devs));
	}

	/**
	 * A part that is not set adds nothing. A part that is set but lists no values becomes "1=0",
	 * which matches no device, or every device when inverted.
	 */
	private static void restrict(DetachedCriteria criteria, String property, boolean empty, Collection<?> values, boolean invert) {
		if (!empty) {
			final Criterion in = values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(property, values);
			criteria.add(invert ? Restrictions.not(in) : in);
		}
	}

	//---------------------------------------------------------------------
	// Validation

	/**
	 * The object's validation errors, each {"field", "message"}, or null when it is valid: a
	 * required property (@NotNull, or a column not nullable) that is empty, a text outside its
	 * @Size, markup in a @SafeHtml text, or a version other than versionBefore (the object was
	 * changed since it was read). A thread's headless validation logs its errors.
	 */
	@CheckForNull
	public JSONArray validate(Object obj, @CheckForNull Integer versionBefore, @CheckForNull HttpServletRequest request, @CheckForNull WebAppAuthenticatedUser user)
			throws ReflectiveOperationException {
		// Unwrapped so that getMethods and the annotations are those of the real class, not of a
		// proxy.
		obj = ObjectModel.deProxy(obj);
		// An object whose deletion suppresses validation is reported as valid.
		if ((obj instanceof IntUnique) && DeleteValidationSuppressor.isSuppressed(obj.getClass(), ((IntUnique) obj).getUnid())) {
			return null;
		}
		final JSONArray errors = new JSONArray();
		for (Method m : obj.getClass().getMethods()) {
			final Column column = m.getAnnotation(Column.class);
			final Size size = m.getAnnotation(Size.class);
			final boolean required = m.isAnnotationPresent(NotNull.class) || ((column != null) && !column.nullable());
			// Only getters without parameters that carry one of the checked annotations are
			// called.
			if ((m.getParameterCount() != 0) || (!required && (size == null) && !m.isAnnotationPresent(SafeHtml.class))) {
				continue;
			}
			final Object v = m.invoke(obj);
			// Derives the field name from the getter: "isEnabled" gives "enabled", "getFirstName"
			// gives "firstName".
			final String field = Character.toLowerCase(m.getName().charAt(m.getName().startsWith("is") ? 2 : 3)) + m.getName().substring(m.getName().startsWith("is") ? 3 : 4);
			// Texts use their length and collections their size; -1 for anything else skips the
			// size check, so required tests such a value only for null.
			final int length = (v instanceof CharSequence) ? ((CharSequence) v).length() : (v instanceof Collection) ? ((Collection<?>) v).size() : -1;
			// The checks are exclusive, so a property reports at most one error, required first.
			if (required && ((v == null) || (length == 0))) {
				errors.put(error(field, Messages.getString("validation.required")));
			} else if ((size != null) && (length >= 0) && ((length < size.min()) || (length > size.max()))) {
				errors.put(error(field, String.format(Messages.getString("validation.size"), size.min(), size.max())));
			} else if (m.isAnnotationPresent(SafeHtml.class) && (v instanceof String) && ((String) v).matches("(?s).*<\\s*[A-Za-z/!?].*")) {
				errors.put(error(field, Messages.getString("validation.safeHtml")));
			}
		}
		// The stale-version error is added even when every property is valid.
		if ((versionBefore != null) && (obj instanceof Versioned) && !versionBefore.equals(((Versioned) obj).getVersion())) {
			errors.put(error("version", Messages.getString("validation.staleVersion")));
		}
		// No errors gives null, not an empty array.
		if (errors.isEmpty()) {
			return null;
		}
		if (HeadlessValidationMgr.isHeadless()) {
			logger.warn("validate: " + obj.getClass().getSimpleName() + ": " + errors);
		}
		return errors;
	}

	private static JSONObject error(String field, String message) {
		return new JSONObject().put("field", field).put("message", message);
	}
}
