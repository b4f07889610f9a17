/*
 * Wires SchedRef's constructor and Sched's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.sched.Sched;

/**
 * Marshals a Sched as its SchedRef.
 */
public class SchedRefAdapter extends BaseRefAdapter<SchedRef, Sched> {
	public SchedRefAdapter() {
		super(SchedRef::new, Sched::new);
	}
}
