/*
 * Lists the statuses LedgerStatusDeriver.derive can return, one for each of its outcomes.
 */
package z9.om.ledger;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Ledger status of an Evt, as shown to the user.
 */
@XmlType(name = "LedgerStatus", namespace = "z9security.com")
public enum LedgerStatus {
	NOT_LEDGERED,
	LEDGERED,
	CONFIRMED,
	VERIFIED,
	TAMPERED
}
