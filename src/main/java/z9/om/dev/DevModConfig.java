/*
 * Abstract root of the model-specific device settings. Subclasses share one table told apart by a
 * discriminator of up to 64 characters. Each row is reached from its Dev, which owns the
 * one-to-one link.
 */
package z9.om.dev;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToOne;

import z9.om.BaseEntity;

/**
 * Settings specific to a device model; the subclasses live with their drivers.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "DevModConfig", namespace = "z9security.com")
public abstract class DevModConfig extends BaseEntity {
	/**
	 * The inverse side (mappedBy = "devModConfig"), so the foreign key sits on the Dev row and
	 * setting only this field stores no link. It is XmlTransient, so configs read from XML have a
	 * null dev.
	 */
	private Dev dev;

	@OneToOne(mappedBy = "devModConfig")
	@XmlTransient
	public Dev getDev() { return dev; }
	public void setDev(Dev dev) { this.dev = dev; }
}
