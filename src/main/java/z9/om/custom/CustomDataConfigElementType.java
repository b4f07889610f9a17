/*
 * Names the kinds of custom data field; TEXT is the only one.
 */
package z9.om.custom;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of custom data field.
 */
@XmlType(name = "CustomDataConfigElementType", namespace = "z9security.com")
public enum CustomDataConfigElementType {
	TEXT
}
