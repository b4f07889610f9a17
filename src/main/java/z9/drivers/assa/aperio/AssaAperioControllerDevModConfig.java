package z9.drivers.assa.aperio;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.DevModConfig;

/**
 * Model settings of an ASSA Aperio hub: none beyond the common ones yet.
 */
@Entity
@DiscriminatorValue("AssaAperioControllerDevModConfig")
@XmlType(name = "AssaAperioControllerDevModConfig", namespace = "z9security.com")
public class AssaAperioControllerDevModConfig extends DevModConfig {
}
