package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Privilege to open doors.
 */
@Entity
@DiscriminatorValue("DoorAccessPriv")
@XmlType(name = "DoorAccessPriv", namespace = "z9security.com")
public class DoorAccessPriv extends Priv {

}
