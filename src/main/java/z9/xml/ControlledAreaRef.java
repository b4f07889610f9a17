/*
 * Copies a ControlledArea's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor when it reads.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.dev.types.ControlledArea;

/**
 * Reference to a ControlledArea.
 */
@XmlType(name = "ControlledAreaRef", namespace = "z9security.com")
public class ControlledAreaRef extends BaseRef {
	public ControlledAreaRef() {
	}

	public ControlledAreaRef(@NonNull ControlledArea o) {
		super(o);
	}
}
