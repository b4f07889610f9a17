/*
 * Persistent entity for one synchronisation event: an event code and a data string, both plain
 * strings written to XML as attributes, with nothing here constraining their format.
 */
package z9.om.sync;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * An event of the synchronisation to a remote system.
 */
@Entity
@XmlType(name = "SyncEvt", namespace = "z9security.com")
public class SyncEvt extends BaseEntity {
	private String syncEvtCode;
	private String data;

	@XmlAttribute
	public String getSyncEvtCode() { return syncEvtCode; }
	public void setSyncEvtCode(String syncEvtCode) { this.syncEvtCode = syncEvtCode; }

	@XmlAttribute
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
