/*
 * Holds the configured model classes and converts their objects between live objects, an
 * intermediate form, JSON, XML and form deltas. toIntermediate turns objects into ObjContent,
 * ObjRef, lists, maps and plain values, and fromIntermediate builds objects back, resolving
 * references through an ObjRefResolver. Json reads and writes that form. UriForm applies form
 * parameters straight onto an object, reusing parseValue, parseRef and fromIntermediate. Xml
 * marshals with JAXB contexts built from the registered classes. All of them share the ClassMeta
 * cache, so a class's properties are worked out once.
 */
package z9.meta;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.meta.annotations.ExplicitDiscriminatorValue;
import z9.meta.annotations.PropertyFilter;
import z9.meta.intermediate.ObjContent;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.Session_ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.xml.BaseTypedList;

/**
 * The model classes and how their objects are carried: in an intermediate form (ObjContent for an
 * object held inline, ObjRef for an entity held elsewhere, lists and simple values) that travels
 * over MQ as it is, as JSON (json()), as XML through JAXB (xml()) and as form parameters applied
 * to an object as a delta (uriForm()).
 */
public class ObjectModel {

	public static final String NO_NAMESPACE_URI = "";

	/**
	 * The key naming an object's class in its JSON form.
	 */
	static final String CLASS_KEY = "class";

	/**
	 * The classes passed to configure, in configure order; membership here decides
	 * findByPojoClass, getForObj, discriminator lookups and the classes in each JAXB context.
	 */
	private final Map<Class<?>, ClassMeta<?>> registered = new LinkedHashMap<>();
	/**
	 * ClassMeta cache for every class met, registered or not, such as the class of an inline
	 * value; registered entries are the same instances as these.
	 */
	private final Map<Class<?>, ClassMeta<?>> metas = new ConcurrentHashMap<>();
	/**
	 * One context per root class marshalled, kept for later calls.
	 */
	private final Map<Class<?>, JAXBContext> jaxbContexts = new ConcurrentHashMap<>();
	private final Json json = new Json();
	private final Xml xml = new Xml();
	private final UriForm uriForm = new UriForm();

	public ObjectModel() {
	}

	/**
	 * Adds the given classes to the model.
	 */
	public ObjectModel configure(@NonNull Class<?>... classes) {
		// meta(c) reuses any cached ClassMeta, so configuring a class already seen does not
		// rebuild it. Returning this lets calls be chained.
		for (Class<?> c : classes) {
			registered.put(c, meta(c));
		}
		return this;
	}

	Collection<Class<?>> getRegisteredClasses() {
		return registered.keySet();
	}

	@SuppressWarnings("unchecked")
	<T> ClassMeta<T> meta(Class<T> cls) {
		// computeIfAbsent builds each class's ClassMeta at most once.
		return (ClassMeta<T>) metas.computeIfAbsent(cls, c -> new ClassMeta<>(this, c));
	}

	/**
	 * The class's meta, or null when the class is not in the model.
	 */
	@CheckForNull
	@SuppressWarnings("unchecked")
	public <T> ClassMeta<T> findByPojoClass(Class<T> cls) {
		// Looks only at registered classes, so a class that only has a cached meta still gives
		// null.
		return (ClassMeta<T>) registered.get(cls);
	}

	@NonNull
	public <T> ClassMeta<T> getByPojoClass(Class<T> cls) {
		final ClassMeta<T> result = findByPojoClass(cls);
		if (result == null) {
			throw new IllegalArgumentException("Not in the object model: " + cls.getName());
		}
		return result;
	}

	/**
	 * The class of the XML list of cls's objects, or null when it has none.
	 */
	@CheckForNull
	public Class<? extends BaseTypedList> getTypedListClass(Class<?> cls) {
		return BaseTypedList.TYPED_LISTS.get(cls);
	}

	/**
	 * The meta of the object's class, or of its nearest superclass in the model.
	 */
	@NonNull
	public ClassMeta<?> getForObj(Object obj) {
		// Walks up from the real class. A registered Cred reached from an unregistered subclass
		// returns Cred's meta, and reaching Object without a match throws.
		for (Class<?> c = deProxy(obj).getClass(); c != null; c = c.getSuperclass()) {
			if (registered.containsKey(c)) {
				return registered.get(c);
			}
		}
		throw new IllegalArgumentException("Not in the object model: " + obj.getClass().getName());
	}

	/**
	 * The subclass of cm's class whose @ExplicitDiscriminatorValue is the given value.
	 */
	public Class getSubclassForDiscriminatorValue(ClassMeta cm, Object value) throws ObjectModelException {
		// Registration order decides ties, and cm's own class is a candidate as well. The value is
		// compared through String.valueOf, so an enum constant matches by its toString text.
		for (Class<?> c : registered.keySet()) {
			final ExplicitDiscriminatorValue v = c.getAnnotation(ExplicitDiscriminatorValue.class);
			if ((v != null) && cm.getPojoClass().isAssignableFrom(c) && v.value().equals(String.valueOf(value))) {
				return c;
			}
		}
		throw new ObjectModelException("No subclass of " + cm.getName() + " for discriminator value: " + value);
	}

	/**
	 * The object itself, in place of a Hibernate proxy for it.
	 */
	public static Object deProxy(Object o) {
		if (o instanceof HibernateProxy) {
			// getImplementation loads the proxied entity if it is not yet initialized, so this can
			// touch the database.
			return ((HibernateProxy) o).getHibernateLazyInitializer().getImplementation();
		}
		return o;
	}

	public static <T> T proxySafeCast(Object o, Class<T> cls) {
		// Unwrapping first lets a proxy typed as a superclass be cast to the entity's real
		// subclass; a mismatch throws ClassCastException.
		return cls.cast(deProxy(o));
	}

	static Object newInstance(Class<?> cls) throws ObjectModelException {
		try {
			// Only a no-argument constructor is used; a class without one throws
			// NoSuchMethodException, wrapped as ObjectModelException.
			final Constructor<?> c = cls.getDeclaredConstructor();
			// Lets private and protected no-argument constructors be called as well.
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ObjectModelException("Cannot construct " + cls.getName(), e);
		}
	}

	public Json json() {
		return json;
	}

	public Xml xml() {
		return xml;
	}

	public UriForm uriForm() {
		return uriForm;
	}

	//---------------------------------------------------------------------
	// Intermediate form

	/**
	 * The object, or each object of a collection, in intermediate form. With an enforcer, objects
	 * of a collection the user may not view are left out; with PropertyFilter.COMMUNITY, only
	 * properties marked @Community are carried.
	 */
	public Serializable toIntermediate(Object obj, @CheckForNull ObjectModelRestrictionEnforcer enforcer, @CheckForNull PropertyFilter filter) {
		// The enforcer is applied only to collection elements; a single object is converted
		// without asking it. A collection of any kind comes back as an ArrayList.
		if (obj instanceof Collection) {
			final ArrayList<Serializable> result = new ArrayList<>();
			for (Object o : (Collection<?>) obj) {
				if ((enforcer == null) || enforcer.allowView(o)) {
					result.add(content(o, filter));
				}
			}
			return result;
		}
		return content(obj, filter);
	}

	/**
	 * Converts one object to ObjContent, recursing into its inline properties; null and
	 * value-class objects are returned as they are.
	 */
	private Serializable content(Object obj, PropertyFilter filter) {
		// Unwrapped first, so the real class's properties are read, not the proxy's.
		obj = deProxy(obj);
		if ((obj == null) || PropertyMeta.isValueClass(obj.getClass())) {
			return (Serializable) obj;
		}
		final ObjContent result = new ObjContent(obj.getClass());
		for (PropertyMeta pm : meta(obj.getClass()).getPropertyMetas()) {
			// With COMMUNITY, nested inline objects are filtered too, since the filter is passed
			// down.
			if ((filter == PropertyFilter.COMMUNITY) && !pm.isCommunity()) {
				continue;
			}
			final Object v = pm.get(obj);
			// A map is copied into a LinkedHashMap, and a null value is stored as an explicit
			// null, so the property name is always present in the result.
			if ((v == null) || pm.isMap()) {
				result.values.put(pm.getName(), (v == null) ? null : new LinkedHashMap<>((Map<?, ?>) v));
			} else if (pm.isCollection()) {
				final ArrayList<Serializable> list = new ArrayList<>();
				for (Object e : (Collection<?>) v) {
					// Each element goes through element, so a collection of references becomes a
					// list of ObjRefs.
					list.add(element(pm, e, filter));
				}
				result.values.put(pm.getName(), list);
			} else {
				result.values.put(pm.getName(), element(pm, v, filter));
			}
		}
		return result;
	}

	private Serializable element(PropertyMeta pm, Object v, PropertyFilter filter) {
		// A reference property is carried as an ObjRef and its target's properties are not read.
		if ((pm.getKind() == PropertyMeta.Kind.REF) && (v != null)) {
			final Object o = deProxy(v);
			return new ObjRef<>(o.getClass(), o);
		}
		return content(v, filter);
	}

	/**
	 * Builds objects from their intermediate form: each ObjContent becomes a new object, added to
	 * createdObjects, and each ObjRef is resolved.
	 */
	public Object fromIntermediate(Object intermediate, List createdObjects, ObjRefResolver resolver) throws ObjectModelException, UnresolvableObjRefException {
		// References go to the resolver, and an UnresolvableObjRefException propagates unchanged.
		if (intermediate instanceof ObjRef) {
			return resolver.resolve(this, (ObjRef<?>) intermediate);
		}
		if (intermediate instanceof List) {
			final List<Object> result = new ArrayList<>();
			for (Object o : (List<?>) intermediate) {
				result.add(fromIntermediate(o, createdObjects, resolver));
			}
			return result;
		}
		// Plain values and maps pass through unchanged.
		if (!(intermediate instanceof ObjContent)) {
			return intermediate;
		}
		final ObjContent content = (ObjContent) intermediate;
		final Object result = newInstance(content.clazz);
		// Added before its properties are filled, so in createdObjects every object comes before
		// the objects built inside it.
		createdObjects.add(result);
		final ClassMeta<?> cm = meta(content.clazz);
		for (Map.Entry<String, Serializable> e : content.values.entrySet()) {
			final PropertyMeta pm = cm.getPropertyMeta(e.getKey());
			// Names the class lacks, and read-only properties, are dropped without error.
			if ((pm != null) && pm.isWritable()) {
				Object v = fromIntermediate(e.getValue(), createdObjects, resolver);
				// A null for a primitive property is skipped, leaving the field at its Java
				// default.
				if ((v == null) && pm.getValueClass().isPrimitive()) {
					continue;
				}
				pm.set(result, v);
				// Runs after the set, so children of a collection point at the owner that now
				// holds them.
				setBackPointers(pm, result, v);
			}
		}
		return result;
	}

	/**
	 * Owned children on the inverse side of their relation get their pointer back at the owner.
	 */
	static void setBackPointers(PropertyMeta pm, Object owner, Object children) {
		// Acts only on properties with a mappedBy name whose value is a collection; single values
		// and plain collections are left alone.
		if ((pm.getMappedBy() == null) || !(children instanceof Collection)) {
			return;
		}
		for (Object child : (Collection<?>) children) {
			// mappedBy "credHolder" gives "setCredHolder".
			final String setter = "set" + Character.toUpperCase(pm.getMappedBy().charAt(0)) + pm.getMappedBy().substring(1);
			for (java.lang.reflect.Method m : child.getClass().getMethods()) {
				// Every overload whose one parameter accepts the owner is invoked, not just the
				// first.
				if (m.getName().equals(setter) && (m.getParameterCount() == 1) && m.getParameterTypes()[0].isInstance(owner)) {
					try {
						m.invoke(child, owner);
					} catch (ReflectiveOperationException e) {
						// Wrapped unchecked so callers need not declare reflection exceptions.
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------
	// Values

	/**
	 * Reads a value as the given simple type; a value that cannot be read throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object parseValue(Object v, Class<?> type) {
		// Null, JSON null and, for types other than String, an empty string all mean no value. For
		// a primitive that gives a zero: boolean gets FALSE, and int gets parseValue("0",
		// int.class), which is 0. Integer gets null.
		if ((v == null) || (v == JSONObject.NULL) || ((v instanceof String) && ((String) v).isEmpty() && (type != String.class))) {
			return type.isPrimitive() ? ((type == boolean.class) ? Boolean.FALSE : parseValue("0", type)) : null;
		}
		// A value already of the wanted type, or any value when Object is wanted, is returned as
		// is.
		if (type.isInstance(v) || (type == Object.class)) {
			return v;
		}
		// Text is trimmed before parsing, so " 12 " reads as 12 for the numeric types.
		final String s = v.toString().trim();
		if ((type == Integer.class) || (type == int.class)) {
			// A Number is narrowed with intValue, so 3.7 becomes 3. Text that is not an integer
			// throws NumberFormatException, an IllegalArgumentException.
			return (v instanceof Number) ? ((Number) v).intValue() : Integer.valueOf(s);
		}
		if ((type == Long.class) || (type == long.class)) {
			return (v instanceof Number) ? ((Number) v).longValue() : Long.valueOf(s);
		}
		if ((type == Short.class) || (type == short.class)) {
			// Short and Byte always parse the text, so a JSON 3.0 fails here where 3 succeeds.
			return Short.valueOf(s);
		}
		if ((type == Byte.class) || (type == byte.class)) {
			return Byte.valueOf(s);
		}
		if ((type == Double.class) || (type == double.class)) {
			return Double.valueOf(s);
		}
		if ((type == Float.class) || (type == float.class)) {
			return Float.valueOf(s);
		}
		if ((type == Boolean.class) || (type == boolean.class)) {
			// Only "true" and "false" in any case are accepted; "1" or "yes" throws.
			if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException("not a boolean: " + s);
			}
			return Boolean.valueOf(s);
		}
		if (type == Character.class || type == char.class) {
			return s.charAt(0);
		}
		if (type == BigInteger.class) {
			return new BigInteger(s);
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(s);
		}
		if (type == String.class) {
			// Unlike the other types, a String keeps its surrounding whitespace.
			return v.toString();
		}
		if (type.isEnum()) {
			// The trimmed text must equal a constant's name exactly, case included, or valueOf
			// throws IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) type, s);
		}
		if (type == UUID.class) {
			return UUID.fromString(s);
		}
		if (type == byte[].class) {
			// Standard Base64, the same encoding Json.toJson writes.
			return Base64.getDecoder().decode(s);
		}
		if (TimeZone.class.isAssignableFrom(type)) {
			// TimeZone.getTimeZone returns GMT for an ID it does not know rather than throwing.
			return TimeZone.getTimeZone(s);
		}
		// The millisecond value is worked out once for all the time types below; a Number is taken
		// as epoch milliseconds.
		final long millis = (v instanceof Number) ? ((Number) v).longValue() : parseMillis(s);
		if (Date.class.isAssignableFrom(type)) {
			return new Date(millis);
		}
		if (Calendar.class.isAssignableFrom(type)) {
			final Calendar c = new GregorianCalendar();
			c.setTimeInMillis(millis);
			return c;
		}
		if (DateTime.class.isAssignableFrom(type)) {
			// For Joda time, non-numeric text is parsed with its own offset kept, and digits or
			// numbers are read as epoch milliseconds.
			return (v instanceof String) && !s.matches("-?\\d+") ? DateTime.parse(s) : new DateTime(millis);
		}
		throw new IllegalArgumentException("cannot read " + type.getSimpleName() + " from " + s);
	}

	/**
	 * Reads text as epoch milliseconds, trying a plain integer, an offset date-time, a UTC
	 * instant, and finally a bare ISO date taken as midnight UTC.
	 */
	private static long parseMillis(String s) {
		// An optionally negative run of digits is epoch milliseconds, so "0" is the epoch itself.
		if (s.matches("-?\\d+")) {
			return Long.parseLong(s);
		}
		try {
			// The attempts go from most to least specific; if the bare date also fails, its
			// DateTimeParseException propagates.
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			try {
				return Instant.parse(s).toEpochMilli();
			} catch (RuntimeException e2) {
				// A bare date has no time or zone, so it is pinned to the start of its day in UTC.
				return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			}
		}
	}

	/**
	 * A reference to an object of cls, from a unid (a number), a UUID (any other string), or an
	 * object with unid, uuid, tag and name.
	 */
	static ObjRef<?> parseRef(Object v, Class<?> cls) {
		// A JSON object is a reference by fields; unid, tag, uuid and name are each optional.
		if (v instanceof JSONObject) {
			final JSONObject o = (JSONObject) v;
			// A "class" key lets the reference name a subclass of the property's declared class.
			final Class<?> c = o.has(CLASS_KEY) ? subclassNamed(cls, o.getString(CLASS_KEY)) : cls;
			// unid goes through parseValue, so both 7 and "7" work.
			return new ObjRef<>(c, o.has("unid") ? (Integer) parseValue(o.get("unid"), Integer.class) : null,
					o.optString("tag", null), o.optString("uuid", null), o.optString("name", null), null);
		}
		if (v instanceof Map) {
			// A Map is turned into a JSONObject and handled by the case above.
			return parseRef(new JSONObject((Map<?, ?>) v), cls);
		}
		final String s = v.toString().trim();
		// A JSON number or a digit string is a unid: both 42 and " 42 " give a reference by id 42.
		if ((v instanceof Number) || s.matches("-?\\d+")) {
			return new ObjRef<>(cls, (Integer) parseValue(v, Integer.class));
		}
		// Any other text, trimmed, is the remaining reference form.
		return new ObjRef<>(cls, null, null, s);
	}

	/**
	 * Finds the class with the given simple name, first among base and its ancestors, then in
	 * base's package, and throws IllegalArgumentException when neither has it.
	 */
	private static Class<?> subclassNamed(Class<?> base, String simpleName) {
		// base and its ancestors are checked first, so naming the declared class itself always
		// succeeds.
		for (Class<?> c = base; c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(simpleName)) {
				return c;
			}
		}
		try {
			// Only a class in base's own package is found this way, and it must be assignable to
			// base.
			final Class<?> c = Class.forName(base.getPackageName() + "." + simpleName);
			if (base.isAssignableFrom(c)) {
				return c;
			}
		} catch (ClassNotFoundException e) {
			// No class of that name in base's package.
		}
		throw new IllegalArgumentException("no subclass " + simpleName + " of " + base.getSimpleName());
	}

	//---------------------------------------------------------------------

	/**
	 * The JSON form: an object is a JSONObject of its properties with its class under "class", a
	 * reference is a JSONObject of unid, uuid, tag and name, a collection is a JSONArray.
	 */
	public final class Json {

		public Object toJson(Serializable intermediate) {
			// Null becomes JSONObject.NULL because org.json's put with a null value removes the
			// key, and the property would vanish.
			if (intermediate == null) {
				return JSONObject.NULL;
			}
			if (intermediate instanceof List) {
				final JSONArray result = new JSONArray();
				for (Object o : (List<?>) intermediate) {
					result.put(toJson((Serializable) o));
				}
				return result;
			}
			if (intermediate instanceof ObjContent) {
				final ObjContent c = (ObjContent) intermediate;
				final JSONObject result = new JSONObject();
				// Only the simple name is written; subclassNamed reads it back relative to the
				// expected class.
				result.put(CLASS_KEY, c.clazz.getSimpleName());
				for (Map.Entry<String, Serializable> e : c.values.entrySet()) {
					result.put(e.getKey(), toJson(e.getValue()));
				}
				return result;
			}
			if (intermediate instanceof ObjRef) {
				final ObjRef<?> r = (ObjRef<?>) intermediate;
				final JSONObject result = new JSONObject();
				// Each null field is dropped from the object by put, so a reference by id alone
				// comes out as just {"unid":…}.
				result.put("unid", r.id).put("uuid", r.uuid).put("tag", r.tag).put("name", r.name);
				return result;
			}
			if (intermediate instanceof Map) {
				final JSONObject result = new JSONObject();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) intermediate).entrySet()) {
					// Map keys are written as their text; fromJson parses them back to the
					// property's key type.
					result.put(String.valueOf(e.getKey()), toJson((Serializable) e.getValue()));
				}
				return result;
			}
			if (intermediate instanceof Date) {
				// Dates and calendars become ISO-8601 UTC instants ending in Z, which parseMillis
				// reads back.
				return ((Date) intermediate).toInstant().toString();
			}
			if (intermediate instanceof Calendar) {
				return ((Calendar) intermediate).toInstant().toString();
			}
			if (intermediate instanceof byte[]) {
				return Base64.getEncoder().encodeToString((byte[]) intermediate);
			}
			// Enums by name and time zones by ID, matching what parseValue expects.
			if (intermediate instanceof Enum) {
				return ((Enum<?>) intermediate).name();
			}
			if (intermediate instanceof TimeZone) {
				return ((TimeZone) intermediate).getID();
			}
			if ((intermediate instanceof Number) || (intermediate instanceof Boolean) || (intermediate instanceof String)) {
				return intermediate;
			}
			// Other types, such as UUID or Joda DateTime, are written as their toString text,
			// which parseValue reads back for those types.
			return intermediate.toString();
		}

		/**
		 * Reads an object of cls (or of the subclass its "class" or discriminator names) from its
		 * JSON form. Properties the class does not have are ignored.
		 */
		public ObjContent jsonToObjContent(JSONObject jsonObject, Class<?> cls) throws JSONException {
			try {
				// An explicit "class" key wins over a discriminator property.
				if (jsonObject.has(CLASS_KEY)) {
					cls = subclassNamed(cls, jsonObject.getString(CLASS_KEY));
				} else {
					// The discriminator is consulted only when cls is registered.
					final ClassMeta<?> registeredMeta = findByPojoClass(cls);
					final PropertyMeta d = (registeredMeta == null) ? null : registeredMeta.getExplicitDiscriminatorProperty();
					if ((d != null) && jsonObject.has(d.getName())) {
						cls = getSubclassForDiscriminatorValue(registeredMeta, jsonObject.get(d.getName()));
					}
				}
				final ObjContent result = new ObjContent(cls);
				// Only the class's own properties are read, so unknown JSON keys are skipped.
				// meta(cls) does not require cls to be registered.
				for (PropertyMeta pm : meta(cls).getPropertyMetas()) {
					if (jsonObject.has(pm.getName())) {
						result.values.put(pm.getName(), fromJson(pm, jsonObject.get(pm.getName())));
					}
				}
				return result;
			} catch (IllegalArgumentException | ClassCastException | ObjectModelException e) {
				// Lookup and parse failures are rethrown as JSONException, so callers handle one
				// exception type.
				throw new JSONException(e.getMessage(), e);
			}
		}

		/**
		 * Converts one property's JSON value into intermediate form according to whether the
		 * property is a map, a collection or a single value.
		 */
		private Serializable fromJson(PropertyMeta pm, Object v) {
			if (v == JSONObject.NULL) {
				return null;
			}
			if (pm.isMap()) {
				final HashMap<Object, Object> result = new HashMap<>();
				final JSONObject o = (JSONObject) v;
				for (String key : o.keySet()) {
					// Keys arrive as text and are parsed to the map's key class; values are parsed
					// to the property's value class.
					result.put(parseValue(key, pm.getMapKeyClass()), parseValue(o.get(key), pm.getValueClass()));
				}
				return result;
			}
			if (pm.isCollection()) {
				final ArrayList<Serializable> result = new ArrayList<>();
				// A lone value for a collection property is wrapped as a one-element array, so "a"
				// reads as ["a"].
				for (Object e : (v instanceof JSONArray) ? (JSONArray) v : new JSONArray().put(v)) {
					result.add(elementFromJson(pm, e));
				}
				return result;
			}
			return elementFromJson(pm, v);
		}

		private Serializable elementFromJson(PropertyMeta pm, Object v) {
			switch (pm.getKind()) {
				case REF:
					return parseRef(v, pm.getValueClass());
				case INLINE:
					// An inline property given as an object becomes a nested ObjContent, with its
					// own class and discriminator handling.
					if (v instanceof JSONObject) {
						return jsonToObjContent((JSONObject) v, pm.getValueClass());
					}
					// An inline property given as a scalar is parsed as a plain value.
					return (Serializable) parseValue(v, pm.getValueClass());
				default:
					return (Serializable) parseValue(v, pm.getValueClass());
			}
		}
	}

	//---------------------------------------------------------------------

	/**
	 * The XML form, through JAXB and the XML mapping of the model classes.
	 */
	public final class Xml {

		/**
		 * Marshals root; formatted indents it, fragment leaves out the XML declaration, and a
		 * root element is named in namespaceUri.
		 */
		public String toXmlString_JAXB(Object root, boolean formatted, boolean fragment, @CheckForNull String schemaLocation,
				String namespaceUri, @CheckForNull ObjectModelRestrictionEnforcer enforcer) throws JAXBException {
			// Each context holds all classes registered at the time plus the root's class and is
			// cached per root class. A class configured later is missing from contexts already
			// built.
			final JAXBContext context = jaxbContexts.computeIfAbsent(root.getClass(), c -> {
				final Set<Class<?>> classes = new LinkedHashSet<>(registered.keySet());
				classes.add(c);
				try {
					return JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
				} catch (JAXBException e) {
					// The lambda cannot throw the checked JAXBException, so it is wrapped
					// unchecked.
					throw new IllegalStateException(e);
				}
			});
			// A new Marshaller per call; JAXB marshallers are not thread-safe, while the cached
			// context can be shared.
			final Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
			if (schemaLocation != null) {
				marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);
			}
			final XmlRootElement rootElement = root.getClass().getAnnotation(XmlRootElement.class);
			// An unnamed @XmlRootElement reports "##default", so that case, like a missing
			// annotation, falls back to the simple class name.
			final String name = ((rootElement == null) || rootElement.name().startsWith("#")) ? root.getClass().getSimpleName() : rootElement.name();
			final StringWriter writer = new StringWriter();
			// Wrapping in a JAXBElement lets any model object be the root, annotated or not, under
			// the chosen namespace.
			marshaller.marshal(new JAXBElement(new QName(namespaceUri, name), root.getClass(), root), writer);
			return writer.toString();
		}
	}

	//---------------------------------------------------------------------

	/**
	 * Form parameters applied to an object as a delta. Each key is a property path ("name",
	 * "cardPin.credNum"); a reference is given by its unid or UUID, as the value or under
	 * ".unid", ".uuid" or ".tag"; a collection takes an array or list of values. Keys naming no
	 * property of the target are ignored.
	 */
	public final class UriForm {

		public void applyParamsAsDelta(Object target, Map<String, ?> params, Session session) throws ObjectModelException, UnresolvableObjRefException {
			// Wraps the Hibernate session as the resolver for references.
			applyParamsAsDelta(target, params, new Session_ObjRefResolver(session));
		}

		public void applyParamsAsDelta(Object target, Map<String, ?> params, ObjRefResolver resolver) throws ObjectModelException, UnresolvableObjRefException {
			// Copying into a TreeMap sorts the keys, so "cardPin" is applied before
			// "cardPin.credNum" and the nested edit lands on the newly set value. The caller's map
			// is left untouched.
			for (Map.Entry<String, ?> e : new TreeMap<>(params).entrySet()) {
				// The split takes a literal dot; "cardPin.credNum" gives the segments cardPin and
				// credNum.
				apply(target, e.getKey().split("\\."), 0, e.getValue(), resolver);
			}
		}

		/**
		 * Follows the path from segment i and writes the value at its end, creating missing inline
		 * objects along the way.
		 */
		private void apply(Object target, String[] path, int i, Object value, ObjRefResolver resolver) throws ObjectModelException, UnresolvableObjRefException {
			// The property is looked up on the current object's real class.
			final PropertyMeta pm = meta(deProxy(target).getClass()).getPropertyMeta(path[i]);
			if (pm == null) {
				// An unknown first segment is ignored, but an unknown segment deeper in the path
				// is an error.
				if (i == 0) {
					return;
				}
				throw new BadRequestCannotApplyDeltaException("No property " + path[i] + " in " + String.join(".", path));
			}
			if (i == path.length - 1) {
				set(target, pm, value, resolver);
			} else if ((pm.getKind() == PropertyMeta.Kind.REF) && (i == path.length - 2)) {
				// A reference followed by one field: "door.unid"=5 becomes {"unid":5} and is
				// resolved as a reference by id.
				final Map<String, Object> ref = new HashMap<>();
				ref.put(path[i + 1], value);
				set(target, pm, new JSONObject(ref), resolver);
			} else if ((pm.getKind() == PropertyMeta.Kind.INLINE) && !pm.isCollection() && pm.isWritable()) {
				// A missing inline child is created and stored before descending, so a nested key
				// can fill a null object.
				Object child = pm.get(target);
				if (child == null) {
					child = newInstance(pm.getValueClass());
					pm.set(target, child);
				}
				apply(child, path, i + 1, value, resolver);
			} else {
				// Paths that go deeper into a reference, through a collection or through a
				// read-only inline property are refused.
				throw new BadRequestCannotApplyDeltaException("Cannot apply " + String.join(".", path));
			}
		}

		/**
		 * Writes one property from a form or JSON value, choosing by the property's kind and
		 * shape.
		 */
		private void set(Object target, PropertyMeta pm, Object value, ObjRefResolver resolver) throws ObjectModelException, UnresolvableObjRefException {
			// Read-only properties are refused outright, whatever the value.
			if (!pm.isWritable()) {
				throw new BadRequestCannotApplyDeltaException("Read-only property " + pm.getName());
			}
			try {
				// An object for a single inline property is merged into the existing child field
				// by field rather than replacing it.
				if (value instanceof JSONObject && pm.getKind() == PropertyMeta.Kind.INLINE && !pm.isCollection()) {
					Object child = pm.get(target);
					if (child == null) {
						child = newInstance(pm.getValueClass());
						pm.set(target, child);
					}
					applyParamsAsDelta(child, ((JSONObject) value).toMap(), resolver);
				} else if (pm.isMap()) {
					// A map value goes through the JSON reader and then through fromIntermediate,
					// so keys, values and references are parsed the same way as in JSON.
					pm.set(target, fromIntermediate(json.fromJson(pm, (value instanceof Map) ? new JSONObject((Map<?, ?>) value) : value), new ArrayList<>(), resolver));
				} else if (pm.isCollection()) {
					final List<Object> result = new ArrayList<>();
					// The whole collection is replaced by a new list; nothing is merged with the
					// old elements.
					for (Object v : items(value)) {
						result.add(single(pm, v, resolver));
					}
					pm.set(target, result);
					// Children in the new list get their back pointer set to the target.
					setBackPointers(pm, target, result);
				} else {
					final Object v = single(pm, value, resolver);
					// A null for a primitive property leaves the field unchanged.
					if ((v != null) || !pm.getValueClass().isPrimitive()) {
						pm.set(target, v);
					}
				}
			} catch (IllegalArgumentException | ClassCastException | JSONException e) {
				// Parse failures become ObjectModelParseException naming the property and the raw
				// value.
				throw new ObjectModelParseException("Cannot read " + pm.getName() + " from " + value + ": " + e.getMessage(), e);
			}
		}

		/**
		 * Normalizes a collection value to a Collection: an array, a JSONArray or any Collection
		 * gives its elements.
		 */
		private Collection<?> items(Object value) {
			// Null or JSON null gives an empty list, so the property is set to an empty
			// collection.
			if (value == null || value == JSONObject.NULL) {
				return new ArrayList<>();
			}
			if (value instanceof Object[]) {
				return List.of((Object[]) value);
			}
			if (value instanceof JSONArray) {
				return ((JSONArray) value).toList();
			}
			if (value instanceof Collection) {
				return (Collection<?>) value;
			}
			// Any other single value becomes a one-item list, so a single form parameter "x" sets
			// [x].
			return List.of(value);
		}

		private Object single(PropertyMeta pm, Object value, ObjRefResolver resolver) throws ObjectModelException, UnresolvableObjRefException {
			// Only for references and inline objects does "" mean null. A plain value "" goes to
			// parseValue, giving null for non-String types and "" for String.
			if ((value == null) || (value == JSONObject.NULL) || "".equals(value) && (pm.getKind() != PropertyMeta.Kind.VALUE)) {
				return null;
			}
			if (value instanceof Map) {
				// A Map is turned into a JSONObject so references and inline objects take the same
				// path as JSON input.
				value = new JSONObject((Map<?, ?>) value);
			}
			switch (pm.getKind()) {
				case REF:
					// The reference is resolved at once; one that cannot be resolved throws
					// UnresolvableObjRefException.
					return resolver.resolve(ObjectModel.this, parseRef(value, pm.getValueClass()));
				case INLINE:
					if (value instanceof JSONObject) {
						// An inline object is built as a new instance, not merged into the
						// existing one.
						return fromIntermediate(json.jsonToObjContent((JSONObject) value, pm.getValueClass()), new ArrayList<>(), resolver);
					}
					return parseValue(value, pm.getValueClass());
				default:
					return parseValue(value, pm.getValueClass());
			}
		}
	}
}
