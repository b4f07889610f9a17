package z9.om.cred;

/**
 * How a Cred is handed out: a temporary or pooled Cred can be assigned and unassigned.
 */
public enum CredLifecycle {
	TEMPORARY,
	POOLED
}
