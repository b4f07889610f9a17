/*
 * Maps an event's ledger flags and verification results to a single LedgerStatus through static
 * checks run in a fixed order, where the first match wins; the private constructor keeps the class
 * from being instantiated.
 */
package z9.om.ledger;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Derives the ledger status of an Evt from its ledger records.
 */
public class LedgerStatusDeriver {
	private LedgerStatusDeriver() {
	}

	/**
	 * No edge record (or no edge ledger): NOT_LEDGERED; a tampered record: TAMPERED; a verified cloud record: VERIFIED;
	 * a received confirmation: CONFIRMED; otherwise LEDGERED.
	 */
	public static LedgerStatus derive(boolean edgeLedger, boolean cloudLedger, @CheckForNull LedgerVerificationStatus edge, boolean confirmed,
			@CheckForNull LedgerVerificationStatus cloud) {
		if (!edgeLedger || edge == null) {
			return LedgerStatus.NOT_LEDGERED;
		}
		// Tampering outranks verification: an edge VERIFIED with a cloud TAMPERED gives TAMPERED,
		// and the cloud result counts only while cloudLedger is true.
		if (edge == LedgerVerificationStatus.TAMPERED || (cloudLedger && cloud == LedgerVerificationStatus.TAMPERED)) {
			return LedgerStatus.TAMPERED;
		}
		if (cloudLedger && cloud == LedgerVerificationStatus.VERIFIED) {
			return LedgerStatus.VERIFIED;
		}
		return confirmed ? LedgerStatus.CONFIRMED : LedgerStatus.LEDGERED;
	}
}
