package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * A credential reader.
 */
@Entity
@DiscriminatorValue("CredReader")
@XmlType(name = "CredReader", namespace = "z9security.com")
public class CredReader extends Dev {

}
