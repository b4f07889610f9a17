package z9.om.dev.types;

import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/**
 * The device that stands for a node.
 */
@Entity
@DiscriminatorValue("NodeDev")
@XmlType(name = "NodeDev", namespace = "z9security.com")
public class NodeDev extends Dev {

}
