/*
 * Wraps Cred objects as one root element, each written as its own cred element with no wrapper;
 * TYPED_LISTS names this class for Cred.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import z9.om.cred.Cred;

/**
 * A list of Cred.
 */
@XmlRootElement(name = "CredList", namespace = "z9security.com")
@XmlType(name = "CredList", namespace = "z9security.com")
public class CredList extends BaseTypedList {
	/**
	 * Starts empty, so an element with no entries reads as an empty list, not null.
	 */
	private List<Cred> list = new ArrayList<>();

	public CredList() {
	}

	public CredList(List<Cred> list) {
		this.list = list;
	}

	@Override
	@XmlElement(name = "cred")
	public List<Cred> getList() { return list; }
	public void setList(List<Cred> list) { this.list = list; }
}
