/*
 * Persistent entity carrying just a name for a device software update; the name is read and
 * written through Named and written to XML as an attribute.
 */
package z9.om.softwareupdate;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;
import z9.om.Named;

/**
 * A software update for devices.
 */
@Entity
@XmlType(name = "SoftwareUpdate", namespace = "z9security.com")
public class SoftwareUpdate extends BaseEntity implements Named {
	private String name;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }
}
