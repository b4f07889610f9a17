/*
 * Wraps DevStateRecord objects as one root element, each written as its own devStateRecord element
 * with no wrapper; TYPED_LISTS names this class for that record type.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import z9.om.dev.state.DevStateRecord;

/**
 * A list of DevStateRecord.
 */
@XmlRootElement(name = "DevStateRecordList", namespace = "z9security.com")
@XmlType(name = "DevStateRecordList", namespace = "z9security.com")
public class DevStateRecordList extends BaseTypedList {
	/**
	 * Starts empty, so an element with no entries reads as an empty list.
	 */
	private List<DevStateRecord> list = new ArrayList<>();

	public DevStateRecordList() {
	}

	public DevStateRecordList(List<DevStateRecord> list) {
		// Stores the caller's list itself rather than a copy.
		this.list = list;
	}

	@Override
	@XmlElement(name = "devStateRecord")
	public List<DevStateRecord> getList() { return list; }
	public void setList(List<DevStateRecord> list) { this.list = list; }
}
