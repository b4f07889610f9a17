/*
 * Wraps one reflected getter and an optional setter, and classifies the property once, in the
 * constructor, from the getter's return type and JPA annotations. The element class and whether
 * the relation is owned decide between VALUE, REF and INLINE, and every field stays final
 * afterwards. get and set go through reflection and unwrap exceptions thrown inside. set also
 * adapts collections, so a Hibernate-tracked collection keeps its identity.
 */
package z9.meta;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.collection.spi.PersistentCollection;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;

import z9.meta.annotations.Community;

/**
 * One property of a model class, read and written through its getter and setter. Its kind says
 * how the object model carries its value: as a simple VALUE, as a REF to an entity held elsewhere,
 * or INLINE as the content of an object it owns (an embeddable, an owned child, a plain bean, or
 * an entity a message carries whole, marked @Embedded).
 */
public class PropertyMeta {

	public enum Kind {
		VALUE,
		REF,
		INLINE
	}

	private final String name;
	private final Method getter;
	@CheckForNull
	private final Method setter;
	private final Class<?> type;
	private final Class<?> valueClass;
	private final Kind kind;
	@CheckForNull
	private final String mappedBy;

	/**
	 * A null setter makes the property read-only; annotations on the setter or the field are never
	 * read, only those on the getter.
	 */
	PropertyMeta(String name, Method getter, @CheckForNull Method setter) {
		this.name = name;
		this.getter = getter;
		this.setter = setter;
		this.type = getter.getReturnType();
		// For List<Tag> this is Tag, for Map<String, Integer> it is Integer (index 1, the value),
		// and for a raw List it is Object.
		this.valueClass = (isCollection() || isMap()) ? typeArgument(getter.getGenericReturnType(), isMap() ? 1 : 0) : type;
		final OneToMany oneToMany = getter.getAnnotation(OneToMany.class);
		final OneToOne oneToOne = getter.getAnnotation(OneToOne.class);
		// A relation counts as owned when it is an element collection or @Embedded, or a
		// one-to-many or one-to-one declaring any cascade type at all.
		final boolean owned = getter.isAnnotationPresent(ElementCollection.class) || getter.isAnnotationPresent(Embedded.class)
				|| ((oneToMany != null) && (oneToMany.cascade().length > 0))
				|| ((oneToOne != null) && (oneToOne.cascade().length > 0));
		// Order matters: maps are VALUE whatever they hold, simple types win before the entity
		// check, and everything else falls to INLINE, including owned entities, plain beans and
		// Object from raw collections.
		if (isValueClass(valueClass) || isMap()) {
			kind = Kind.VALUE;
		} else if (isEntityClass(valueClass) && !owned) {
			kind = Kind.REF;
		} else {
			kind = Kind.INLINE;
		}
		// An empty mappedBy is the annotation default and is stored as null, as is any mappedBy on
		// a relation that is not owned.
		this.mappedBy = ((oneToMany != null) && owned && !oneToMany.mappedBy().isEmpty()) ? oneToMany.mappedBy() : null;
	}

	/**
	 * Gives the class at index, the raw class for a nested generic such as List<String> inside a
	 * list, and Object for wildcards, type variables or a non-generic type.
	 */
	private static Class<?> typeArgument(Type t, int index) {
		if (t instanceof ParameterizedType) {
			final Type arg = ((ParameterizedType) t).getActualTypeArguments()[index];
			if (arg instanceof Class) {
				return (Class<?>) arg;
			}
			if (arg instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) arg).getRawType();
			}
		}
		return Object.class;
	}

	static boolean isValueClass(Class<?> c) {
		// Subtypes count for Number, Date, Calendar, TimeZone and the Joda interfaces, so
		// java.sql.Timestamp is a value; Boolean, Character, String, byte[] and UUID must match
		// exactly.
		return c.isPrimitive() || c.isEnum() || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class
				|| c == String.class || Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c) || c == byte[].class
				|| c == UUID.class || TimeZone.class.isAssignableFrom(c) || ReadableInstant.class.isAssignableFrom(c)
				|| ReadablePartial.class.isAssignableFrom(c) || c == BigInteger.class || c == BigDecimal.class;
	}

	static boolean isEntityClass(Class<?> c) {
		// Walks superclasses, so a subclass of an @Entity class counts; @MappedSuperclass and
		// interfaces do not, so BaseEntity alone gives false.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			if (k.isAnnotationPresent(Entity.class)) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * The declared type; for a collection or map, the type of its elements or values.
	 */
	public Class<?> getValueClass() {
		return valueClass;
	}

	public boolean isCollection() {
		return Collection.class.isAssignableFrom(type);
	}

	public boolean isMap() {
		return Map.class.isAssignableFrom(type);
	}

	public boolean isWritable() {
		return setter != null;
	}

	public boolean isCommunity() {
		return getter.isAnnotationPresent(Community.class);
	}

	/**
	 * For owned children on the inverse side of their relation, the child property that points
	 * back at the owner.
	 */
	@CheckForNull
	String getMappedBy() {
		return mappedBy;
	}

	/**
	 * The map key type of a map property.
	 */
	Class<?> getMapKeyClass() {
		return typeArgument(getter.getGenericReturnType(), 0);
	}

	/**
	 * An unchecked exception from the getter surfaces as itself; access failures and checked
	 * causes become IllegalStateException.
	 */
	public Object get(Object target) {
		try {
			return getter.invoke(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Sets the value; a collection is first made the declared kind of collection, and one that
	 * Hibernate tracks is refilled in place.
	 */
	@SuppressWarnings("unchecked")
	public void set(Object target, Object value) {
		if (setter == null) {
			throw new IllegalStateException("read-only property " + name + " of " + target.getClass().getSimpleName());
		}
		if (value instanceof Collection) {
			final Object current = get(target);
			if ((current instanceof PersistentCollection) && (current != value)) {
				final Collection<Object> c = (Collection<Object>) current;
				// The incoming elements are copied before clear, because a value that is a view
				// over the current collection would otherwise be emptied with it.
				final List<Object> copy = new ArrayList<>((Collection<Object>) value);
				c.clear();
				c.addAll(copy);
				// The setter is skipped, so the target keeps the same tracked collection instance.
				return;
			}
			// Example: a declared Set given ArrayList [b, a, b] becomes LinkedHashSet [b, a]; a
			// SortedSet gets a TreeSet, whose elements must be Comparable; anything else gets an
			// ArrayList.
			if (!type.isInstance(value)) {
				value = SortedSet.class.isAssignableFrom(type) ? new TreeSet<>((Collection<Object>) value)
						: Set.class.isAssignableFrom(type) ? new LinkedHashSet<>((Collection<Object>) value)
						: new ArrayList<>((Collection<Object>) value);
			}
		}
		try {
			setter.invoke(target, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new IllegalStateException("cannot set " + name + " of " + target.getClass().getSimpleName() + " to " + value, e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns instead of throwing, so callers write throw rethrow(e) and the compiler sees the
	 * path end; an Error or checked cause is wrapped.
	 */
	private static RuntimeException rethrow(InvocationTargetException e) {
		if (e.getCause() instanceof RuntimeException) {
			return (RuntimeException) e.getCause();
		}
		return new IllegalStateException(e.getCause());
	}

	@Override
	public String toString() {
		return name + ":" + valueClass.getSimpleName() + "/" + kind;
	}
}
