/*
 * Wires DeviceFileRef's constructor and DeviceFile's empty constructor into BaseRefAdapter for
 * both directions.
 */
package z9.xml;

import z9.om.devicefile.DeviceFile;

/**
 * Marshals a DeviceFile as its DeviceFileRef.
 */
public class DeviceFileRefAdapter extends BaseRefAdapter<DeviceFileRef, DeviceFile> {
	public DeviceFileRefAdapter() {
		super(DeviceFileRef::new, DeviceFile::new);
	}
}
