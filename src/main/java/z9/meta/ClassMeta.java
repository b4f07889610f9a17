/*
 * Made once per class through ObjectModel.meta. The constructor scans the class's public methods,
 * turns getter names into property names, pairs each getter with a setter, and stores a
 * PropertyMeta per name in a TreeMap, so lookups and iteration go in name order. Only
 * getExplicitDiscriminatorProperty looks beyond the class, through the owning ObjectModel's
 * registered classes.
 */
package z9.meta;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import z9.meta.annotations.ExplicitDiscriminatorValue;
import z9.meta.annotations.SerializationTransient;

/**
 * The properties of one model class: each public getter with a setter, or with an XML mapping,
 * that is neither XML-transient nor serialization-transient.
 */
public class ClassMeta<T> {

	private final ObjectModel objectModel;
	private final Class<T> pojoClass;
	private final Map<String, PropertyMeta> properties = new TreeMap<>();

	ClassMeta(ObjectModel objectModel, Class<T> pojoClass) {
		this.objectModel = objectModel;
		this.pojoClass = pojoClass;
		// getMethods includes inherited public methods, so properties of superclasses and
		// interfaces are collected too.
		for (Method getter : pojoClass.getMethods()) {
			final String name = propertyName(getter);
			if ((name == null) || getter.isAnnotationPresent(XmlTransient.class) || getter.isAnnotationPresent(SerializationTransient.class)) {
				continue;
			}
			final Method setter = setter(pojoClass, name, getter.getReturnType());
			// A getter with an XML mapping but no matching setter is still kept, with a null
			// setter.
			if ((setter != null) || getter.isAnnotationPresent(XmlAttribute.class) || getter.isAnnotationPresent(XmlElement.class)) {
				properties.put(name, new PropertyMeta(name, getter, setter));
			}
		}
	}

	@CheckForNull
	private static String propertyName(Method m) {
		// Static methods, bridge methods, methods taking arguments and Object's own methods never
		// name a property; skipping bridges stops a generic override from being seen twice.
		if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || (m.getParameterCount() != 0) || (m.getDeclaringClass() == Object.class)) {
			return null;
		}
		final String n = m.getName();
		// "getCardPin" has prefix 3 and gives "cardPin". "isEnabled" has prefix 2 and gives
		// "enabled", but only if it returns primitive boolean; with a Boolean return it gets
		// prefix 0 and is skipped.
		final int prefix = (n.startsWith("get") && !n.equals("getClass")) ? 3
				: (n.startsWith("is") && (m.getReturnType() == boolean.class)) ? 2 : 0;
		// A bare "get" or "is", or a void getter, has no property.
		if ((prefix == 0) || (n.length() == prefix) || (m.getReturnType() == void.class)) {
			return null;
		}
		return Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
	}

	@CheckForNull
	private static Method setter(Class<?> cls, String name, Class<?> type) {
		// "credNum" gives "setCredNum".
		final String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : cls.getMethods()) {
			// The setter's parameter only has to accept the getter's type: a getter returning
			// ArrayList matches a setter taking List. The first match in getMethods order wins.
			if (m.getName().equals(setterName) && (m.getParameterCount() == 1) && m.getParameterTypes()[0].isAssignableFrom(type)) {
				return m;
			}
		}
		return null;
	}

	public Class<T> getPojoClass() {
		return pojoClass;
	}

	public String getName() {
		return pojoClass.getSimpleName();
	}

	@CheckForNull
	public PropertyMeta getPropertyMeta(String name) {
		return properties.get(name);
	}

	public Collection<PropertyMeta> getPropertyMetas() {
		// A read-only view in property-name order.
		return Collections.unmodifiableCollection(properties.values());
	}

	/**
	 * When subclasses of this class are told apart by @ExplicitDiscriminatorValue, the property
	 * holding that value: the enum property with a constant of that name.
	 */
	@CheckForNull
	public PropertyMeta getExplicitDiscriminatorProperty() {
		// Only registered classes are searched, in registration order. The first annotated strict
		// subclass decides the value looked for, and the first enum property, by name order, that
		// has a constant with that name is returned.
		for (Class<?> c : objectModel.getRegisteredClasses()) {
			final ExplicitDiscriminatorValue v = c.getAnnotation(ExplicitDiscriminatorValue.class);
			if ((v == null) || (c == pojoClass) || !pojoClass.isAssignableFrom(c)) {
				continue;
			}
			for (PropertyMeta pm : properties.values()) {
				if (pm.getValueClass().isEnum() && !pm.isCollection()) {
					for (Object constant : pm.getValueClass().getEnumConstants()) {
						if (((Enum<?>) constant).name().equals(v.value())) {
							return pm;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ClassMeta[" + getName() + "]";
	}
}
