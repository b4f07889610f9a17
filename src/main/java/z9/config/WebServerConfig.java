/*
 * Holds one optional port attribute read by JAXB. Z9Daemon.startJsonApi serves the JSON API on
 * this port, and skips the JSON API when this object or its port is null.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where the JSON API listens. With no port the daemon serves no JSON API.
 */
@XmlType(name = "WebServerConfig", namespace = "z9security.com")
public class WebServerConfig {
    private Integer port;

    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }
}
