/*
 * Lets a caller set only the DevState properties it wants to change, then reads them back by
 * reflection as a list of named deltas.
 */
package z9.db.devstatedelta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import z9.om.dev.state.DevState;

/**
 * The aspects of a device's state to change, given as the DevState properties they set (e.g.
 * commState=ONLINE); the aspects left null are not changed.
 */
public class DevAspectStateDeltas extends DevState {

	/**
	 * One delta per aspect that is set.
	 */
	public List<DevAspectStateDelta> getDeltas() {
		final List<DevAspectStateDelta> result = new ArrayList<>();
		// Only getters declared on DevState itself are read, not those of its superclasses or of
		// this class. The order of the deltas follows reflection, which Java leaves unspecified,
		// so callers should not rely on it.
		for (Method m : DevState.class.getDeclaredMethods()) {
			if (m.getName().startsWith("get") && (m.getParameterCount() == 0)) {
				try {
					final Object v = m.invoke(this);
					if (v != null) {
						// The property name drops "get" and lower-cases the next letter, so
						// "getCommState" becomes "commState".
						result.add(new DevAspectStateDelta(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), v));
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return result;
	}
}
