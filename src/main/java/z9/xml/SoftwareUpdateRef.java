/*
 * Copies a SoftwareUpdate's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.softwareupdate.SoftwareUpdate;

/**
 * Reference to a SoftwareUpdate.
 */
@XmlType(name = "SoftwareUpdateRef", namespace = "z9security.com")
public class SoftwareUpdateRef extends BaseRef {
	public SoftwareUpdateRef() {
	}

	public SoftwareUpdateRef(@NonNull SoftwareUpdate o) {
		super(o);
	}
}
