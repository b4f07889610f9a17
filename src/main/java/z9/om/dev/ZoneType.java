package z9.om.dev;

/**
 * Kind of intrusion zone.
 */
public enum ZoneType {
	INTERIOR,
	PERIMETER,
	ENTRY_EXIT
}
