/*
 * Copies a CredHolderType's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.credholder.CredHolderType;

/**
 * Reference to a CredHolderType.
 */
@XmlType(name = "CredHolderTypeRef", namespace = "z9security.com")
public class CredHolderTypeRef extends BaseRef {
	public CredHolderTypeRef() {
	}

	public CredHolderTypeRef(@NonNull CredHolderType o) {
		super(o);
	}
}
