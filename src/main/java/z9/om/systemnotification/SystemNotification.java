package z9.om.systemnotification;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import z9.om.BaseEntity;

/**
 * A notice for all users of the system.
 */
@Entity
@XmlType(name = "SystemNotification", namespace = "z9security.com")
public class SystemNotification extends BaseEntity {

}
