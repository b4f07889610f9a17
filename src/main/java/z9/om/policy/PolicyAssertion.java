package z9.om.policy;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import z9.om.BaseEntity;

/**
 * What a Policy does while it is active.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "PolicyAssertion", namespace = "z9security.com")
public abstract class PolicyAssertion extends BaseEntity {

}
