/*
 * Lifecycle kinds of a Cred, which Cred stores by constant name rather than ordinal.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlType;

/**
 * How a Cred is handed out: a temporary or pooled Cred can be assigned and unassigned.
 */
@XmlType(name = "CredLifecycle", namespace = "z9security.com")
public enum CredLifecycle {
	TEMPORARY,
	POOLED
}
