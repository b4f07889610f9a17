/*
 * Lists the functions a door's privacy button can take; PRIVACY is the only one.
 */
package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

/**
 * What a door's privacy button does.
 */
@XmlType(name = "PrivacyButtonFunction", namespace = "z9security.com")
public enum PrivacyButtonFunction {
	PRIVACY
}
