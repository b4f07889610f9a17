/*
 * The three kinds of change DbChangeCollector records, bound to XML as an enum type.
 */
package z9.db;

import jakarta.xml.bind.annotation.XmlType;

/**
 * What happened to an object in a DbChange.
 */
@XmlType(name = "DbChangeOp", namespace = "z9security.com")
public enum DbChangeOp {
	INSERT,
	UPDATE,
	DELETE
}
