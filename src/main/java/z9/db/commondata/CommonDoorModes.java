/*
 * Builds a fresh door mode of type CARD_ONLY; nothing else on the DoorMode is set here.
 */
package z9.db.commondata;

import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeType;

/**
 * New door modes.
 */
public final class CommonDoorModes {
	private CommonDoorModes() {
	}

	public static DoorMode CARD_ONLY() {
		final DoorMode result = new DoorMode();
		result.setDoorModeType(DoorModeType.CARD_ONLY);
		return result;
	}
}
