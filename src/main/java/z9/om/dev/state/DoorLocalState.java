package z9.om.dev.state;

/**
 * Device state aspect DoorLocalState.
 */
public enum DoorLocalState {
	CLOSED,
	OPEN,
	FORCED,
	HELD
}
