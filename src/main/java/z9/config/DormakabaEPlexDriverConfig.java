/*
 * Holds the settings of one lock-system driver: a REST API endpoint with client id and secret, an
 * MQTT broker port, client id and SSL flag, and an executor thread count. Instances are JPA
 * entities kept in Hibernate's second-level cache under a nonstrict read-write strategy, and JAXB
 * maps every getter to an XML attribute. Setters store values unchecked, and the copy constructor
 * hands the source to DriverConfig first, then copies each field through its getter.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import z9.meta.annotations.ApiDocumentation;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@ApiDocumentation("Configuration for the Dormakaba ePlex Driver (DormakabaEPlexDriver).")
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "DormakabaEPlexDriverConfig", namespace = "controls-vendor.example",
        propOrder = {
            "apiUrl",
            "apiClientId",
            "apiClientSecret",
            "mqttBrokerPort",
            "mqttClientId",
            "mqttUseSsl",
            "numExecutorThreads"})
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class DormakabaEPlexDriverConfig extends DriverConfig {
    // All seven fields use wrapper types, so each may be null when no value was supplied; readers
    // must not assume a default such as port 0 or false.
    private String  apiUrl;
    private String  apiClientId;
    private String  apiClientSecret;
    private Integer mqttBrokerPort;
    private String  mqttClientId;
    private Boolean mqttUseSsl;
    private Integer numExecutorThreads;

    public DormakabaEPlexDriverConfig() {}

    public DormakabaEPlexDriverConfig(final @NonNull DormakabaEPlexDriverConfig src) {
        // Java requires the parent copy to run first; every value copied afterwards is an
        // immutable String, Integer or Boolean, so these fields share no mutable state with src.
        super(src);
        this.apiUrl = src.getApiUrl();
        this.apiClientId = src.getApiClientId();
        this.apiClientSecret = src.getApiClientSecret();
        this.mqttBrokerPort = src.getMqttBrokerPort();
        this.mqttClientId = src.getMqttClientId();
        this.mqttUseSsl = src.getMqttUseSsl();
        this.numExecutorThreads = src.getNumExecutorThreads();
    }

    @XmlAttribute
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(final String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @XmlAttribute
    public String getApiClientId() {
        return apiClientId;
    }

    public void setApiClientId(final String apiClientId) {
        this.apiClientId = apiClientId;
    }

    @XmlAttribute
    public String getApiClientSecret() {
        return apiClientSecret;
    }

    public void setApiClientSecret(final String apiClientSecret) {
        this.apiClientSecret = apiClientSecret;
    }

    @XmlAttribute
    public Integer getMqttBrokerPort() {
        return mqttBrokerPort;
    }

    public void setMqttBrokerPort(final Integer mqttBrokerPort) {
        this.mqttBrokerPort = mqttBrokerPort;
    }

    @XmlAttribute
    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(final String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    @XmlAttribute
    public Boolean getMqttUseSsl() {
        // Named with get rather than is because the type is the Boolean wrapper, which bean
        // introspection recognises only through a get accessor; null here means the SSL choice was
        // never set.
        return mqttUseSsl;
    }

    public void setMqttUseSsl(final Boolean mqttUseSsl) {
        this.mqttUseSsl = mqttUseSsl;
    }

    /**
     * Number of executor threads for this driver instance.
     *
     * @return Number of executor threads for this driver instance.
     */
    @XmlAttribute
    @Transient
    public Integer getNumExecutorThreads() {
        // Under JPA property access, @Transient on this getter keeps the value out of the
        // database, so it lives only in the XML form and in copies.
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(final Integer numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }
}
