package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * An area whose entries and exits are controlled.
 */
@Entity
@DiscriminatorValue("ControlledArea")
@XmlType(name = "ControlledArea", namespace = "z9security.com")
public class ControlledArea extends Dev {

}
