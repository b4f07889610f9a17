package z9.om.ledger;

/**
 * Outcome of checking a ChainRecord against its chain.
 */
public enum LedgerVerificationStatus {
	VERIFIED,
	TAMPERED
}
