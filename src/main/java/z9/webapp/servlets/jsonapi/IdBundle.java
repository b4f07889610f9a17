/*
 * Names one object of a class by its unid or by its UUID, for the JSON API's lookups.
 */
package z9.webapp.servlets.jsonapi;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The id of an object of clazz named by a request: its unid, or its UUID.
 */
public class IdBundle<T> {

	public final Class<T> clazz;
	@CheckForNull
	public final Integer unid;
	@CheckForNull
	public final String uuid;

	public IdBundle(Class<T> clazz, @CheckForNull Integer unid, @CheckForNull String uuid) {
		this.clazz = clazz;
		this.unid = unid;
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		// Prefers the unid, so the result is "Cred[12]" when it is set, the UUID form otherwise,
		// and "Cred[null]" when neither is set.
		return clazz.getSimpleName() + "[" + ((unid != null) ? unid : uuid) + "]";
	}
}
