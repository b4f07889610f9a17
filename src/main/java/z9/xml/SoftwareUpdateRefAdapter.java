/*
 * Wires SoftwareUpdateRef's constructor and SoftwareUpdate's empty constructor into BaseRefAdapter
 * for both directions.
 */
package z9.xml;

import z9.om.softwareupdate.SoftwareUpdate;

/**
 * Marshals a SoftwareUpdate as its SoftwareUpdateRef.
 */
public class SoftwareUpdateRefAdapter extends BaseRefAdapter<SoftwareUpdateRef, SoftwareUpdate> {
	public SoftwareUpdateRefAdapter() {
		super(SoftwareUpdateRef::new, SoftwareUpdate::new);
	}
}
