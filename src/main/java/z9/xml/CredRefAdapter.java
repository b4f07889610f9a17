/*
 * Wires CredRef's constructor and Cred's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.cred.Cred;

/**
 * Marshals a Cred as its CredRef.
 */
public class CredRefAdapter extends BaseRefAdapter<CredRef, Cred> {
	public CredRefAdapter() {
		super(CredRef::new, Cred::new);
	}
}
