package z9.om.incident;

/**
 * Where an Incident is in its handling.
 */
public enum IncidentState {
	OPEN,
	ACKNOWLEDGED,
	CLOSED
}
