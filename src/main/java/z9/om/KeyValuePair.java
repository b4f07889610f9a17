/*
 * Embeddable key/value pair of nullable strings, with equality based on both values.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * A key and its value, as in a set of properties.
 */
@Embeddable
@XmlType(name = "KeyValuePair", namespace = "z9security.com")
public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair() {
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@XmlAttribute
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when key and value both match, with two nulls counting as equal; because of
		// instanceof, a subclass instance can equal a base instance.
		return (o instanceof KeyValuePair) && Objects.equals(key, ((KeyValuePair) o).key) && Objects.equals(value, ((KeyValuePair) o).value);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping the two consistent; changing key or
		// value after putting the pair in a hash set makes it unfindable.
		return Objects.hash(key, value);
	}
}
