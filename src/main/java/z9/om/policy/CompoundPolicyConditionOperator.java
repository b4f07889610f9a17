/*
 * Two-value enum, AND or OR, written to XML by constant name.
 */
package z9.om.policy;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How a list of conditions is combined.
 */
@XmlType(name = "CompoundPolicyConditionOperator", namespace = "z9security.com")
public enum CompoundPolicyConditionOperator {
	AND,
	OR
}
