/*
 * Mapped superclass holding the generated id and owning node id shared by driver configs; each
 * subclass entity gets these columns in its own table.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * The common part of every driver's configuration: stored per node as an entity of the subclass,
 * and carried in the daemon's XML config.
 */
@MappedSuperclass
@XmlType(name = "DriverConfig", namespace = "z9security.com")
public abstract class DriverConfig {
    /**
     * Generated by the persistence provider and marked XmlTransient, so it never appears in XML,
     * and a config read from XML starts with a null id.
     */
    private Integer unid;
    private Long nodeId;

    public DriverConfig() {}

    /**
     * Copies only nodeId. unid stays null, so the copy is treated as a new entity when persisted.
     */
    public DriverConfig(final @NonNull DriverConfig src) {
        this.nodeId = src.getNodeId();
    }

    @Id
    @GeneratedValue
    @XmlTransient
    public Integer getUnid() {
        return unid;
    }

    public void setUnid(final Integer unid) {
        this.unid = unid;
    }

    @XmlAttribute
    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(final Long nodeId) {
        this.nodeId = nodeId;
    }
}
