package z9.om.dev.types;

/**
 * How a door admits.
 */
public enum DoorModeType {
	CARD_ONLY,
	LOCKED,
	UNLOCKED
}
