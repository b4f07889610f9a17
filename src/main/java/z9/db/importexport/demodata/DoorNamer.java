/*
 * Joins a prefix and the rest of a door name, then trims the ends: "Lobby " plus "" gives "Lobby".
 */
package z9.db.importexport.demodata;

/**
 * Names new doors.
 */
public final class DoorNamer {
	private DoorNamer() {
	}

	/** The prefix (e.g. the parent's name and a space) followed by the rest, trimmed. */
	public static String buildDoorName(String prefix, String rest) {
		return (prefix + rest).trim();
	}
}
