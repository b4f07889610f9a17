/*
 * Builds the "Auto" key map, a fresh KeyMap whose only setting is its name.
 */
package z9.db.commondata;

import z9.om.KeyMap;

/**
 * The key maps of a new installation.
 */
public final class CommonKeyMaps {

	private CommonKeyMaps() {
	}

	public static KeyMap AUTO() {
		final KeyMap result = new KeyMap();
		result.setName("Auto");
		return result;
	}
}
