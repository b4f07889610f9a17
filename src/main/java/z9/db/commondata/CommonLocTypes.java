/*
 * Builds numbered location types that set only a name. The name counts from 1 while the index
 * counts from 0, so TYPE(2) is "Location Type 3".
 */
package z9.db.commondata;

import z9.om.loc.LocType;

/**
 * The location types of a new installation.
 */
public final class CommonLocTypes {

	private CommonLocTypes() {
	}

	/**
	 * Location type i (from 0), named "Location Type i+1".
	 */
	public static LocType TYPE(int i) {
		final LocType result = new LocType();
		result.setName("Location Type " + (i + 1));
		return result;
	}
}
