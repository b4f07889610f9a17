package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * A camera.
 */
@Entity
@DiscriminatorValue("Camera")
@XmlType(name = "Camera", namespace = "z9security.com")
public class Camera extends Dev {

}
