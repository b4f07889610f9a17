/*
 * Copies a DataLayout's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when reading.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.datalayout.DataLayout;

/**
 * Reference to a DataLayout.
 */
@XmlType(name = "DataLayoutRef", namespace = "z9security.com")
public class DataLayoutRef extends BaseRef {
	public DataLayoutRef() {
	}

	public DataLayoutRef(@NonNull DataLayout o) {
		super(o);
	}
}
