/*
 * Copies a LocType's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.loc.LocType;

/**
 * Reference to a LocType.
 */
@XmlType(name = "LocTypeRef", namespace = "z9security.com")
public class LocTypeRef extends BaseRef {
	public LocTypeRef() {
	}

	public LocTypeRef(@NonNull LocType o) {
		super(o);
	}
}
