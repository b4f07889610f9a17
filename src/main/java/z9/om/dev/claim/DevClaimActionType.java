/*
 * The only kind, REDIRECT, checked by DevClaimAction subclasses.
 */
package z9.om.dev.claim;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of DevClaimAction.
 */
@XmlType(name = "DevClaimActionType", namespace = "z9security.com")
public enum DevClaimActionType {
	REDIRECT
}
