/*
 * Copies a Sched's unid and any uuid, name and tag through BaseRef; JAXB uses the empty
 * constructor.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.sched.Sched;

/**
 * Reference to a Sched.
 */
@XmlType(name = "SchedRef", namespace = "z9security.com")
public class SchedRef extends BaseRef {
	public SchedRef() {
	}

	public SchedRef(@NonNull Sched o) {
		super(o);
	}
}
