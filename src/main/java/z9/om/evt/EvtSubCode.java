/*
 * Lists the sub-codes an Evt can carry; NONE is the only one.
 */
package z9.om.evt;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Detail of an EvtCode.
 */
@XmlType(name = "EvtSubCode", namespace = "z9security.com")
public enum EvtSubCode {
	NONE
}
