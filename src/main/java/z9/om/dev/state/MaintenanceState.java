package z9.om.dev.state;

/**
 * Device state aspect MaintenanceState.
 */
public enum MaintenanceState {
	NORMAL,
	MAINTENANCE
}
