package z9.meta.intermediate;

import z9.meta.ObjectModel;

/**
 * Turns a reference into the object it names.
 */
public interface ObjRefResolver {

	<T> T resolve(ObjectModel om, ObjRef<T> ref) throws UnresolvableObjRefException;
}
