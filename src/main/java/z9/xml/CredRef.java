/*
 * Copies a Cred's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.Cred;

/**
 * Reference to a Cred.
 */
@XmlType(name = "CredRef", namespace = "z9security.com")
public class CredRef extends BaseRef {
	public CredRef() {
	}

	public CredRef(@NonNull Cred o) {
		super(o);
	}
}
