/*
 * Builds a placeholder for a reference by reflection: it calls the class's no-argument
 * constructor, then copies identifying fields from the ref through each interface the new object
 * implements. Nothing else on the object is set.
 */
package z9.meta.intermediate;

import z9.meta.ObjectModel;
import z9.om.IntUnique;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.Uuidable;

/**
 * Resolves a reference to a new, otherwise empty object of its class that carries the reference's
 * unid, uuid, tag and name; no database is read. A receiver reloads what it needs by unid.
 */
public class EmptyConstruction_ObjRefResolver implements ObjRefResolver {

	@Override
	public <T> T resolve(ObjectModel om, ObjRef<T> ref) throws UnresolvableObjRefException {
		final T result;
		try {
			// Needs an accessible no-argument constructor; an abstract class, a missing or private
			// constructor, or one that throws becomes UnresolvableObjRefException.
			result = ref.clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new UnresolvableObjRefException("Cannot construct: " + e, ref);
		}
		// The unid is copied only when the ref's id is an Integer; any other id leaves unid null.
		if (result instanceof IntUnique && ref.id instanceof Integer) {
			((IntUnique) result).setUnid((Integer) ref.id);
		}
		if (result instanceof Uuidable) {
			((Uuidable) result).setUuid(ref.uuid);
		}
		if (result instanceof Taggable) {
			((Taggable) result).setTag(ref.tag);
		}
		if (result instanceof Named) {
			((Named) result).setName(ref.name);
		}
		return result;
	}
}
