/*
 * Wires LocTypeRef's constructor and LocType's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.loc.LocType;

/**
 * Marshals a LocType as its LocTypeRef.
 */
public class LocTypeRefAdapter extends BaseRefAdapter<LocTypeRef, LocType> {
	public LocTypeRefAdapter() {
		super(LocTypeRef::new, LocType::new);
	}
}
