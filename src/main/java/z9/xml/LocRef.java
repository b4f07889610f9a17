/*
 * Copies a Loc's unid and any uuid, name and tag through BaseRef; JAXB uses the empty constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.loc.Loc;

/**
 * Reference to a Loc.
 */
@XmlType(name = "LocRef", namespace = "z9security.com")
public class LocRef extends BaseRef {
	public LocRef() {
	}

	public LocRef(@NonNull Loc o) {
		super(o);
	}
}
