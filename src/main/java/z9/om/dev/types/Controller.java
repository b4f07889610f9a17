package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * A controller.
 */
@Entity
@DiscriminatorValue("Controller")
@XmlType(name = "Controller", namespace = "z9security.com")
public class Controller extends Dev {

}
