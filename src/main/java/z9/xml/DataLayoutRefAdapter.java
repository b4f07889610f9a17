/*
 * Wires DataLayoutRef's constructor and DataLayout's empty constructor into BaseRefAdapter for
 * both directions.
 */
package z9.xml;

import z9.om.cred.datalayout.DataLayout;

/**
 * Marshals a DataLayout as its DataLayoutRef.
 */
public class DataLayoutRefAdapter extends BaseRefAdapter<DataLayoutRef, DataLayout> {
	public DataLayoutRefAdapter() {
		super(DataLayoutRef::new, DataLayout::new);
	}
}
