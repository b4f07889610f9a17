/*
 * Carries a user's choices for a device-creation template: the template type, an optional address,
 * door strike times and door names, marshalled as XML attributes and elements. applyTo copies the
 * address onto a device the template creates.
 */
package z9.om.api;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.hibernate.Session;

import z9.om.dev.Dev;

/**
 * What a user asks of a device-creation template.
 */
@XmlType(name = "DevCreationTemplateParams", namespace = "z9security.com")
public class DevCreationTemplateParams {
	private DevCreationTemplateType type;
	private String address;
	/**
	 * Kept as Integer, so an unset strike time is null rather than zero.
	 */
	private Integer doorStrikeTime;
	private Integer doorExtendedStrikeTime;
	/**
	 * Null until set, with no empty default.
	 */
	private List<String> doorNames;

	/**
	 * No-argument constructor, which JAXB needs to unmarshal the params.
	 */
	public DevCreationTemplateParams() {
	}

	/**
	 * Sets only the type; every other field stays null until set.
	 */
	public DevCreationTemplateParams(DevCreationTemplateType type) {
		this.type = type;
	}

	/** Sets the given address, if any, on a device the template creates. */
	public void applyTo(@NonNull Dev dev, Session session) {
		// A null address leaves the device's existing address untouched, so applyTo never clears
		// one.
		if (address != null) {
			dev.setAddress(address);
		}
	}

	@XmlAttribute
	public DevCreationTemplateType getType() { return type; }
	public void setType(DevCreationTemplateType type) { this.type = type; }

	@XmlAttribute
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	@XmlAttribute
	public Integer getDoorStrikeTime() { return doorStrikeTime; }
	public void setDoorStrikeTime(Integer doorStrikeTime) { this.doorStrikeTime = doorStrikeTime; }

	@XmlAttribute
	public Integer getDoorExtendedStrikeTime() { return doorExtendedStrikeTime; }
	public void setDoorExtendedStrikeTime(Integer doorExtendedStrikeTime) { this.doorExtendedStrikeTime = doorExtendedStrikeTime; }

	@XmlElement
	public List<String> getDoorNames() { return doorNames; }
	public void setDoorNames(List<String> doorNames) { this.doorNames = doorNames; }
}
