/*
 * Each DevActionParams subclass's getType returns its own constant from this enum.
 */
package z9.om.dev.actions;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of DevActionParams.
 */
@XmlType(name = "DevActionParamsType", namespace = "z9security.com")
public enum DevActionParamsType {
	SOFTWARE_UPDATE,
	DEVICE_FILE_TRANSFER
}
