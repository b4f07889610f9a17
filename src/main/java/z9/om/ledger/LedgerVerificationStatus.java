/*
 * Lists the two outcomes a ChainRecord's verificationStatus can hold.
 */
package z9.om.ledger;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Outcome of checking a ChainRecord against its chain.
 */
@XmlType(name = "LedgerVerificationStatus", namespace = "z9security.com")
public enum LedgerVerificationStatus {
	VERIFIED,
	TAMPERED
}
