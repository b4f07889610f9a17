/*
 * Wraps Evt objects as one root element, each written as its own evt element with no wrapper;
 * TYPED_LISTS names this class for Evt.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import z9.om.evt.Evt;

/**
 * A list of Evt.
 */
@XmlRootElement(name = "EvtList", namespace = "z9security.com")
@XmlType(name = "EvtList", namespace = "z9security.com")
public class EvtList extends BaseTypedList {
	/**
	 * Starts empty, so an element with no entries reads as an empty list, not null.
	 */
	private List<Evt> list = new ArrayList<>();

	public EvtList() {
	}

	public EvtList(List<Evt> list) {
		this.list = list;
	}

	@Override
	@XmlElement(name = "evt")
	public List<Evt> getList() { return list; }
	public void setList(List<Evt> list) { this.list = list; }
}
