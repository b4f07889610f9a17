/*
 * Lists the kinds a ChainRecord can be, held in its recordType.
 */
package z9.om.ledger;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of ChainRecord.
 */
@XmlType(name = "LedgerRecordType", namespace = "z9security.com")
public enum LedgerRecordType {
	EVT,
	RECEIVED_CONFIRMATION,
	CLOUD_EVT
}
