/*
 * Wires DevRef's constructor and Dev's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.dev.Dev;

/**
 * Marshals a Dev as its DevRef.
 */
public class DevRefAdapter extends BaseRefAdapter<DevRef, Dev> {
	public DevRefAdapter() {
		super(DevRef::new, Dev::new);
	}
}
