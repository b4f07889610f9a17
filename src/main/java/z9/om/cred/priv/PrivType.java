package z9.om.cred.priv;

/**
 * Kind of privilege.
 */
public enum PrivType {
	APP,
	DOOR
}
