/*
 * Plain XML holder for two optional attributes. It applies none of the defaults itself, so callers
 * see null when an attribute is absent.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where IpcHttpPublisher listens and which host it advertises. Null port means 9000; null host
 * means the host is worked out at start.
 */
@XmlType(name = "IpcHttpPublisherConfig", namespace = "z9security.com")
public class IpcHttpPublisherConfig {
    /**
     * An Integer with no range check, so a value such as 70000 is stored as given.
     */
    private Integer port;
    private String advertiseHost;

    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    @XmlAttribute
    public String getAdvertiseHost() {
        return advertiseHost;
    }

    public void setAdvertiseHost(final String advertiseHost) {
        this.advertiseHost = advertiseHost;
    }
}
