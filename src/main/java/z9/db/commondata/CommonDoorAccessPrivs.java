/*
 * Builds the "Muster" door access privilege: a fresh, unsaved DoorAccessPriv that carries only its
 * name.
 */
package z9.db.commondata;

import z9.om.cred.priv.DoorAccessPriv;

/**
 * The door access privileges of a new installation.
 */
public final class CommonDoorAccessPrivs {

	private CommonDoorAccessPrivs() {
	}

	public static DoorAccessPriv MUSTER() {
		final DoorAccessPriv result = new DoorAccessPriv();
		result.setName("Muster");
		return result;
	}
}
