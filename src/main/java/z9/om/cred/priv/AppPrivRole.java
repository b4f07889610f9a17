package z9.om.cred.priv;

/**
 * Role granted by an AppPriv.
 */
public enum AppPrivRole {
	ANY_ADMIN
}
