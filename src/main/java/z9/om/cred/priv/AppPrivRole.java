/*
 * Lists the roles an app privilege can grant; ANY_ADMIN is its only value.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Role granted by an AppPriv.
 */
@XmlType(name = "AppPrivRole", namespace = "z9security.com")
public enum AppPrivRole {
	ANY_ADMIN
}
