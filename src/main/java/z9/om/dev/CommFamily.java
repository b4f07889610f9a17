package z9.om.dev;

/**
 * How a device is reached.
 */
public enum CommFamily {
	NETWORK
}
