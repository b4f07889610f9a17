/*
 * Serializable holder for one object's class and its property values, kept in insertion order, so
 * properties come back in the order they were put. The map reference is final but the map is
 * mutable; callers fill it after construction.
 */
package z9.meta.intermediate;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The intermediate form of one object: its class and its properties' values. A value is null, a
 * simple value, an ObjRef to an object held elsewhere, an ObjContent held inline, or a list or map
 * of those.
 */
public final class ObjContent implements Serializable {

	private static final long serialVersionUID = 1L;

	public final Class<?> clazz;
	public final LinkedHashMap<String, Serializable> values = new LinkedHashMap<>();

	public ObjContent(Class<?> clazz) {
		this.clazz = clazz;
	}

	@Override
	public String toString() {
		return clazz.getSimpleName() + values;
	}
}
