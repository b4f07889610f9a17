/*
 * Writes with java.sql.Date.toString and reads with valueOf, which throws IllegalArgumentException
 * for any other form. A null stays null.
 */
package z9.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A date as yyyy-mm-dd.
 */
public class DateAdapter extends XmlAdapter<String, java.sql.Date> {
	@Override
	public String marshal(java.sql.Date v) {
		return v == null ? null : v.toString();
	}

	@Override
	public java.sql.Date unmarshal(String v) {
		return v == null ? null : java.sql.Date.valueOf(v);
	}
}
