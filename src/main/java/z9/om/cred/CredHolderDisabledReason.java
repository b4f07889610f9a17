/*
 * Reasons a CredHolder can be disabled, marshalled to XML by name.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Why a CredHolder is disabled.
 */
@XmlType(name = "CredHolderDisabledReason", namespace = "z9security.com")
public enum CredHolderDisabledReason {
	EXPIRED
}
