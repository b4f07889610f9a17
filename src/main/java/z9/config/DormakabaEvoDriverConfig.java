/*
 * Holds the settings of a second lock-system driver reached over HTTP: an API key, a tenant id,
 * OAuth client id and secret, API and OAuth base URLs, a mobile app id and an executor thread
 * count. Like the first driver config, it is a cached JPA entity whose getters JAXB writes as XML
 * attributes. Setters store whatever they receive, including null, and nothing in the class falls
 * back to the URL constants, so any default has to be applied by whoever builds or reads the
 * config.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "DormakabaEvoDriverConfig", namespace = "controls-vendor.example",
        propOrder = {
                "apiKey",
                "apiTenantId",
                "apiClientId",
                "apiClientSecret",
                "apiUrl",
                "oauthUrl",
                "mobileAppId",
                "numExecutorThreads"})
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class DormakabaEvoDriverConfig extends DriverConfig {
    // Base URLs for two environments plus one OAuth URL; as static final String literals they are
    // compile-time constants copied into any class that reads them, so changing one needs those
    // classes recompiled.
    public static final String PRODUCTION_API_URL = "https://api.lyazon.dormakaba.com";
    public static final String DEVELOPMENT_API_URL = "https://api.int.lyazon.dormakaba.com";
    public static final String OAUTH_URL = "https://auth.int.core.porthos.io";
    // Every field is a reference type that starts null, so a config built with the no-argument
    // constructor has no credentials or URLs until setters or a copy fill them.
    private String apiKey;
    private String apiTenantId;
    private String apiClientId;
    private String apiClientSecret;
    private String apiUrl;
    private String oauthUrl;
    private Integer mobileAppId;
    private Integer numExecutorThreads;

    public DormakabaEvoDriverConfig() {}

    public DormakabaEvoDriverConfig(final @NonNull DormakabaEvoDriverConfig src) {
        // The parent copy must come first; the eight fields then copy as shared references to
        // immutable Strings and Integers.
        super(src);
        this.apiKey = src.getApiKey();
        this.apiTenantId = src.getApiTenantId();
        this.apiClientId = src.getApiClientId();
        this.apiClientSecret = src.getApiClientSecret();
        this.apiUrl = src.getApiUrl();
        this.oauthUrl = src.getOauthUrl();
        this.mobileAppId = src.getMobileAppId();
        this.numExecutorThreads = src.getNumExecutorThreads();
    }

    @XmlAttribute
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    @XmlAttribute
    public String getApiTenantId() {
        return apiTenantId;
    }

    public void setApiTenantId(final String apiTenantId) {
        this.apiTenantId = apiTenantId;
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
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(final String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @XmlAttribute
    public String getOauthUrl() {
        return oauthUrl;
    }

    public void setOauthUrl(final String oauthUrl) {
        this.oauthUrl = oauthUrl;
    }

    @XmlAttribute
    public Integer getMobileAppId() {
        // When set from the command line this holds the result of Integer.parseInt with no range
        // check, so any int, including 0 or a negative, can arrive here.
        return mobileAppId;
    }

    public void setMobileAppId(final Integer mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    /**
     * Number of executor threads for this driver instance.
     *
     * @return Number of executor threads for this driver instance.
     */
    @XmlAttribute
    @Transient
    public Integer getNumExecutorThreads() {
        // Under JPA property access, @Transient on this getter keeps the thread count out of the
        // database while the XML attribute still carries it.
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(final Integer numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }
}
