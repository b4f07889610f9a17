/*
 * Entity for system settings that adds nothing beyond BaseEntity's id, uuid and version fields;
 * createDefault returns an instance with every field null.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

/**
 * System-wide settings.
 */
@Entity
@XmlType(name = "GeneralConfig", namespace = "z9security.com")
public class GeneralConfig extends BaseEntity {
	/** The settings of a new installation. */
	public static GeneralConfig createDefault() {
		return new GeneralConfig();
	}
}
