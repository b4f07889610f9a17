/*
 * Copies a CredHolder's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.credholder.CredHolder;

/**
 * Reference to a CredHolder.
 */
@XmlType(name = "CredHolderRef", namespace = "z9security.com")
public class CredHolderRef extends BaseRef {
	public CredHolderRef() {
	}

	public CredHolderRef(@NonNull CredHolder o) {
		super(o);
	}
}
