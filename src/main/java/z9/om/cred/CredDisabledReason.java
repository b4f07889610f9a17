package z9.om.cred;

/**
 * Why a Cred is disabled.
 */
public enum CredDisabledReason {
	EXPIRED,
	NO_CRED_HOLDER
}
