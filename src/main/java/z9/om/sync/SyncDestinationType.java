package z9.om.sync;

/**
 * Kind of remote system objects are synchronised to.
 */
public enum SyncDestinationType {
	DEV
}
