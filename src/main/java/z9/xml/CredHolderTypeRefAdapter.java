/*
 * Wires CredHolderTypeRef's constructor and CredHolderType's empty constructor into BaseRefAdapter
 * for writing and reading.
 */
package z9.xml;

import z9.om.credholder.CredHolderType;

/**
 * Marshals a CredHolderType as its CredHolderTypeRef.
 */
public class CredHolderTypeRefAdapter extends BaseRefAdapter<CredHolderTypeRef, CredHolderType> {
	public CredHolderTypeRefAdapter() {
		super(CredHolderTypeRef::new, CredHolderType::new);
	}
}
