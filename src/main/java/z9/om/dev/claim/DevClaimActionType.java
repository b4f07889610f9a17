package z9.om.dev.claim;

/**
 * Kind of DevClaimAction.
 */
public enum DevClaimActionType {
	REDIRECT
}
