/*
 * Abstract base of claim actions, all kept in one table with a 64-character discriminator column.
 * The type is stored by constant name and written as an XML attribute. setType asks the subclass's
 * validateDiscriminator whether the value fits, and throws IllegalArgumentException when it does
 * not.
 */
package z9.om.dev.claim;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import z9.om.BaseEntity;

/**
 * An action taken when a device is claimed; each subclass accepts only its own type.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "DevClaimAction", namespace = "z9security.com")
public abstract class DevClaimAction extends BaseEntity {
	private DevClaimActionType type;

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public DevClaimActionType getType() { return type; }

	/** Rejects a type the subclass does not accept. */
	public void setType(DevClaimActionType type) {
		// Null skips the check, so the type can always be cleared. If a subclass rejects REDIRECT,
		// setType(REDIRECT) throws with a message naming that subclass.
		if (type != null && !validateDiscriminator(type)) {
			throw new IllegalArgumentException(type + " is not valid for " + getClass().getSimpleName());
		}
		this.type = type;
	}

	protected abstract boolean validateDiscriminator(DevClaimActionType type);
}
