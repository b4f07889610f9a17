/*
 * Wires PrivRef's constructor and Priv's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.cred.priv.Priv;

/**
 * Marshals a Priv as its PrivRef.
 */
public class PrivRefAdapter extends BaseRefAdapter<PrivRef, Priv> {
	public PrivRefAdapter() {
		super(PrivRef::new, Priv::new);
	}
}
