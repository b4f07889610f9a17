package z9.om.dev.actions;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

import z9.meta.annotations.SerializationTransient;
import z9.om.BaseEntity;

/**
 * Arguments of a device action.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "DevActionParams", namespace = "z9security.com")
public abstract class DevActionParams extends BaseEntity {
	/** The kind of these arguments. */
	@Transient
	@XmlTransient
	@SerializationTransient
	public abstract DevActionParamsType getType();
}
