/*
 * Names the kinds of object that can carry custom data fields.
 */
package z9.om.custom;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of object that carries custom data.
 */
@XmlType(name = "CustomizableType", namespace = "z9security.com")
public enum CustomizableType {
	CRED_HOLDER
}
