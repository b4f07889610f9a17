/*
 * Uses Time.toString and Time.valueOf. valueOf throws IllegalArgumentException on any other form,
 * and a null stays null.
 */
package z9.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.sql.Time;

/**
 * A time of day as hh:mm:ss.
 */
public class TimeAdapter extends XmlAdapter<String, Time> {
	@Override
	public String marshal(Time v) {
		return v == null ? null : v.toString();
	}

	@Override
	public Time unmarshal(String v) {
		return v == null ? null : Time.valueOf(v);
	}
}
