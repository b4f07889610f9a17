/*
 * Copies a Node's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.Node;

/**
 * Reference to a Node.
 */
@XmlType(name = "NodeRef", namespace = "z9security.com")
public class NodeRef extends BaseRef {
	public NodeRef() {
	}

	public NodeRef(@NonNull Node o) {
		super(o);
	}
}
