/*
 * Holds two optional XML attributes, host and port, which JAXB fills through the annotated getters
 * and setters when the daemon's config file is read.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The Redis server RedisDriver connects to. Null host means localhost; null port means 6379.
 */
@XmlType(name = "RedisDriverConfig", namespace = "z9security.com")
public class RedisDriverConfig {
    private String host;
    /**
     * An Integer rather than an int, so that a missing attribute stays null.
     */
    private Integer port;

    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }
}
