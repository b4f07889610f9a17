package z9.om.cred;

/**
 * Why a CredHolder is disabled.
 */
public enum CredHolderDisabledReason {
	EXPIRED
}
