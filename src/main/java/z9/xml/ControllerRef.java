/*
 * Copies a Controller's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.dev.types.Controller;

/**
 * Reference to a Controller.
 */
@XmlType(name = "ControllerRef", namespace = "z9security.com")
public class ControllerRef extends BaseRef {
	public ControllerRef() {
	}

	public ControllerRef(@NonNull Controller o) {
		super(o);
	}
}
