package z9.om.ledger;

/**
 * Ledger status of an Evt, as shown to the user.
 */
public enum LedgerStatus {
	NOT_LEDGERED,
	LEDGERED,
	CONFIRMED,
	VERIFIED,
	TAMPERED
}
