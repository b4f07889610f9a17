package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * A video management system.
 */
@Entity
@DiscriminatorValue("VMS")
@XmlType(name = "VMS", namespace = "z9security.com")
public class VMS extends Dev {

}
