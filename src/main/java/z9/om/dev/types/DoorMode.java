/*
 * Wraps a single DoorModeType so it can be embedded in a door's settings and written as an XML
 * attribute; the type is null until set.
 */
package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A door mode.
 */
@Embeddable
@XmlType(name = "DoorMode", namespace = "z9security.com")
public class DoorMode {
	private DoorModeType doorModeType;

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DoorModeType getDoorModeType() { return doorModeType; }
	public void setDoorModeType(DoorModeType doorModeType) { this.doorModeType = doorModeType; }
}
