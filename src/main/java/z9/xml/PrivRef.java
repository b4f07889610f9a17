/*
 * Copies a Priv's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.priv.Priv;

/**
 * Reference to a Priv.
 */
@XmlType(name = "PrivRef", namespace = "z9security.com")
public class PrivRef extends BaseRef {
	public PrivRef() {
	}

	public PrivRef(@NonNull Priv o) {
		super(o);
	}
}
