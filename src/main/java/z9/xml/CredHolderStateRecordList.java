/*
 * Wraps CredHolderStateRecord objects as one root element, and writes each entry as its own
 * credHolderStateRecord element with no wrapper. TYPED_LISTS points to this class for that record
 * type.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import z9.om.cred.state.CredHolderStateRecord;

/**
 * A list of CredHolderStateRecord.
 */
@XmlRootElement(name = "CredHolderStateRecordList", namespace = "z9security.com")
@XmlType(name = "CredHolderStateRecordList", namespace = "z9security.com")
public class CredHolderStateRecordList extends BaseTypedList {
	/**
	 * Starts empty, so an element with no entries reads as an empty list rather than null.
	 */
	private List<CredHolderStateRecord> list = new ArrayList<>();

	public CredHolderStateRecordList() {
	}

	public CredHolderStateRecordList(List<CredHolderStateRecord> list) {
		// Keeps the caller's list itself, so later changes to either list show in both.
		this.list = list;
	}

	@Override
	@XmlElement(name = "credHolderStateRecord")
	public List<CredHolderStateRecord> getList() { return list; }
	public void setList(List<CredHolderStateRecord> list) { this.list = list; }
}
