package z9.om.dev;

/**
 * Finer kind of device within its DevType.
 */
public enum DevSubType {
	IO_CONTROLLER_SUB
}
