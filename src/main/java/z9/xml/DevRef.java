/*
 * Copies a Dev's unid and any uuid, name and tag through BaseRef; JAXB uses the empty constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.dev.Dev;

/**
 * Reference to a Dev.
 */
@XmlType(name = "DevRef", namespace = "z9security.com")
public class DevRef extends BaseRef {
	public DevRef() {
	}

	public DevRef(@NonNull Dev o) {
		super(o);
	}
}
