/*
 * Reasons a Cred can be disabled; Cred stores them by constant name.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Why a Cred is disabled.
 */
@XmlType(name = "CredDisabledReason", namespace = "z9security.com")
public enum CredDisabledReason {
	EXPIRED,
	NO_CRED_HOLDER
}
