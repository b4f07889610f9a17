/*
 * Wires CredHolderRef's constructor and CredHolder's empty constructor into BaseRefAdapter's two
 * directions.
 */
package z9.xml;

import z9.om.credholder.CredHolder;

/**
 * Marshals a CredHolder as its CredHolderRef.
 */
public class CredHolderRefAdapter extends BaseRefAdapter<CredHolderRef, CredHolder> {
	public CredHolderRefAdapter() {
		super(CredHolderRef::new, CredHolder::new);
	}
}
