/*
 * Pairs an Evt's uuid with its LedgerStatus, both marshalled as XML attributes, as the element of
 * EvtLedgerStatusListResponse.
 */
package z9.om.api;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import z9.om.ledger.LedgerStatus;

/**
 * The ledger status of the Evt of the uuid.
 */
@XmlType(name = "EvtLedgerStatus", namespace = "z9security.com")
public class EvtLedgerStatus {
	private String uuid;
	private LedgerStatus status;

	/**
	 * No-argument constructor for JAXB unmarshalling; leaves both fields null.
	 */
	public EvtLedgerStatus() {
	}

	public EvtLedgerStatus(String uuid, LedgerStatus status) {
		this.uuid = uuid;
		this.status = status;
	}

	@XmlAttribute
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }

	@XmlAttribute
	public LedgerStatus getStatus() { return status; }
	public void setStatus(LedgerStatus status) { this.status = status; }
}
