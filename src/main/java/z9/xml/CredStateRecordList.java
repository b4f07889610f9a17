/*
 * Wraps CredStateRecord objects as one root element, each written as its own credStateRecord
 * element with no wrapper; TYPED_LISTS names this class for that record type.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import z9.om.cred.state.CredStateRecord;

/**
 * A list of CredStateRecord.
 */
@XmlRootElement(name = "CredStateRecordList", namespace = "z9security.com")
@XmlType(name = "CredStateRecordList", namespace = "z9security.com")
public class CredStateRecordList extends BaseTypedList {
	/**
	 * Starts empty, so an element with no entries reads as an empty list.
	 */
	private List<CredStateRecord> list = new ArrayList<>();

	public CredStateRecordList() {
	}

	public CredStateRecordList(List<CredStateRecord> list) {
		// Stores the caller's list itself rather than a copy.
		this.list = list;
	}

	@Override
	@XmlElement(name = "credStateRecord")
	public List<CredStateRecord> getList() { return list; }
	public void setList(List<CredStateRecord> list) { this.list = list; }
}
