/*
 * XML-only holder for database settings, with no JPA mapping, unlike the driver configs. It loads
 * nothing: values stay exactly as unmarshalled or set.
 */
package z9.config;

import java.util.HashSet;
import java.util.Set;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import z9.om.KeyValuePair;

/**
 * The database: a Hibernate properties file (connection URL, user, password, driver, dialect),
 * properties that override it, and which kinds of records are not kept.
 */
@XmlType(name = "DbConfig", namespace = "z9security.com")
public class DbConfig {
    private String hibernateConfigPath;
    /**
     * Starts as an empty HashSet, so a config with no property elements gives an empty set, not
     * null; the setter can still replace it with null. Entries that KeyValuePair.equals treats as
     * equal are kept once.
     */
    private Set<KeyValuePair> hibernateConfigOverrideProperties = new HashSet<>();
    /**
     * Boxed, so absent attributes stay null and can be told apart from an explicit false.
     */
    private Boolean noAudits;
    private Boolean noIncidents;
    private Boolean noNotifications;

    @XmlAttribute
    public String getHibernateConfigPath() {
        return hibernateConfigPath;
    }

    public void setHibernateConfigPath(final String hibernateConfigPath) {
        this.hibernateConfigPath = hibernateConfigPath;
    }

    /**
     * Each override is a repeated "property" child element, not an attribute. The getter returns
     * the live set, so a caller that changes it changes this config.
     */
    @XmlElement(name = "property")
    public Set<KeyValuePair> getHibernateConfigOverrideProperties() {
        return hibernateConfigOverrideProperties;
    }

    public void setHibernateConfigOverrideProperties(final Set<KeyValuePair> hibernateConfigOverrideProperties) {
        this.hibernateConfigOverrideProperties = hibernateConfigOverrideProperties;
    }

    @XmlAttribute
    public Boolean getNoAudits() {
        return noAudits;
    }

    public void setNoAudits(final Boolean noAudits) {
        this.noAudits = noAudits;
    }

    @XmlAttribute
    public Boolean getNoIncidents() {
        return noIncidents;
    }

    public void setNoIncidents(final Boolean noIncidents) {
        this.noIncidents = noIncidents;
    }

    @XmlAttribute
    public Boolean getNoNotifications() {
        return noNotifications;
    }

    public void setNoNotifications(final Boolean noNotifications) {
        this.noNotifications = noNotifications;
    }
}
