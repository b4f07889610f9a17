/*
 * Stores one ledger record as a persisted entity holding the uuid of the object it covers, the
 * kind of record and the result of its verification, each written as an XML attribute. Both enums
 * are kept by constant name, and verificationStatus stays null until it is set.
 */
package z9.om.ledger;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.BaseEntity;

/**
 * A record of the tamper-evident ledger, for the object of the recordUuid.
 */
@Entity
@XmlType(name = "ChainRecord", namespace = "z9security.com")
public class ChainRecord extends BaseEntity {
	private String recordUuid;
	private LedgerRecordType recordType;
	private LedgerVerificationStatus verificationStatus;

	@XmlAttribute
	public String getRecordUuid() { return recordUuid; }
	public void setRecordUuid(String recordUuid) { this.recordUuid = recordUuid; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public LedgerRecordType getRecordType() { return recordType; }
	public void setRecordType(LedgerRecordType recordType) { this.recordType = recordType; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public LedgerVerificationStatus getVerificationStatus() { return verificationStatus; }
	public void setVerificationStatus(LedgerVerificationStatus verificationStatus) { this.verificationStatus = verificationStatus; }
}
