/*
 * Wires LocRef's constructor and Loc's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.loc.Loc;

/**
 * Marshals a Loc as its LocRef.
 */
public class LocRefAdapter extends BaseRefAdapter<LocRef, Loc> {
	public LocRefAdapter() {
		super(LocRef::new, Loc::new);
	}
}
