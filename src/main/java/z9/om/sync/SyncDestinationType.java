/*
 * Kinds of destination a SyncState can name; DEV is the only one.
 */
package z9.om.sync;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of remote system objects are synchronised to.
 */
@XmlType(name = "SyncDestinationType", namespace = "z9security.com")
public enum SyncDestinationType {
	DEV
}
