/*
 * Copies a CredTemplate's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.CredTemplate;

/**
 * Reference to a CredTemplate.
 */
@XmlType(name = "CredTemplateRef", namespace = "z9security.com")
public class CredTemplateRef extends BaseRef {
	public CredTemplateRef() {
	}

	public CredTemplateRef(@NonNull CredTemplate o) {
		super(o);
	}
}
