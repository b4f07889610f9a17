/*
 * Pairs one DevState property name with its new value; toString gives "aspect=state", e.g.
 * "commState=ONLINE".
 */
package z9.db.devstatedelta;

/**
 * A new value for one aspect of a device's state, named by its DevState property.
 */
public class DevAspectStateDelta {

	public final String aspect;
	public final Object state;

	public DevAspectStateDelta(String aspect, Object state) {
		this.aspect = aspect;
		this.state = state;
	}

	@Override
	public String toString() {
		return aspect + "=" + state;
	}
}
