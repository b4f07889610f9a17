/*
 * Base of the typed list replies; each subclass only fixes T.
 */
package z9.om.api.list;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a list call, as the API documents it: the page's offset and max when given, the
 * count of all matches, and the page's instances.
 */
public abstract class ListResponse<T> {
	public Integer offset;
	public Integer max;
	public Integer count;
	/**
	 * Starts empty, while the Integer fields start null.
	 */
	public List<T> instanceList = new ArrayList<>();
}
