package z9.om.ledger;

/**
 * Kind of ChainRecord.
 */
public enum LedgerRecordType {
	EVT,
	RECEIVED_CONFIRMATION,
	CLOUD_EVT
}
