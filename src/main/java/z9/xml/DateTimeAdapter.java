/*
 * Writes with joda's toString and reads with DateTime.parse, which throws IllegalArgumentException
 * on text it cannot parse. A null stays null.
 */
package z9.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.DateTime;

/**
 * A joda DateTime in ISO 8601 form, with its offset.
 */
public class DateTimeAdapter extends XmlAdapter<String, DateTime> {
	@Override
	public String marshal(DateTime v) {
		return v == null ? null : v.toString();
	}

	@Override
	public DateTime unmarshal(String v) {
		return v == null ? null : DateTime.parse(v);
	}
}
