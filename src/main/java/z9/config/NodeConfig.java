/*
 * XML holder for node identity and first-admin credentials. All five attributes are optional,
 * every field starts null, and nothing in this class applies the admin fallback.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * This node: its UUID, and the id and name a new database's install data gives it, with the
 * admin login it creates ("admin"/"admin" where these are not set).
 */
@XmlType(name = "NodeConfig", namespace = "z9security.com")
public class NodeConfig {
    /**
     * Stored as a plain string; its UUID format is not checked.
     */
    private String nodeUuid;
    /**
     * Boxed Long, so it is null when the attribute is absent.
     */
    private Long nodeId;
    private String nodeName;
    private String adminUsername;
    /**
     * Held as a plain string and written out as a plain XML attribute when marshalled.
     */
    private String adminPassword;

    @XmlAttribute
    public String getNodeUuid() {
        return nodeUuid;
    }

    public void setNodeUuid(final String nodeUuid) {
        this.nodeUuid = nodeUuid;
    }

    @XmlAttribute
    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(final Long nodeId) {
        this.nodeId = nodeId;
    }

    @XmlAttribute
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    @XmlAttribute
    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(final String adminUsername) {
        this.adminUsername = adminUsername;
    }

    @XmlAttribute
    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(final String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
