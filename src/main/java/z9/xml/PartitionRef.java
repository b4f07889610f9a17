/*
 * Copies a Partition's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.Partition;

/**
 * Reference to a Partition.
 */
@XmlType(name = "PartitionRef", namespace = "z9security.com")
public class PartitionRef extends BaseRef {
	public PartitionRef() {
	}

	public PartitionRef(@NonNull Partition o) {
		super(o);
	}
}
