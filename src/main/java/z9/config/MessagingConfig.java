/*
 * XML holder for the mail and SMS gateway settings as four optional attributes. It sends nothing
 * and checks nothing.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The gateways messages to cred holders go through: mail by SMTP (host, port, sender address),
 * SMS by an HTTP POST of "to" and "text" to a gateway URL. A gateway not configured is not used.
 */
@XmlType(name = "MessagingConfig", namespace = "z9security.com")
public class MessagingConfig {
    /**
     * Null when absent. Nothing here requires smtpHost, smtpPort and mailFrom to be set together.
     */
    private String smtpHost;
    /**
     * An Integer, so an absent attribute means null; no default port is applied here.
     */
    private Integer smtpPort;
    private String mailFrom;
    /**
     * Kept as a plain string and not parsed or validated when set.
     */
    private String smsGatewayUrl;

    @XmlAttribute
    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(final String smtpHost) {
        this.smtpHost = smtpHost;
    }

    @XmlAttribute
    public Integer getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(final Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    @XmlAttribute
    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(final String mailFrom) {
        this.mailFrom = mailFrom;
    }

    @XmlAttribute
    public String getSmsGatewayUrl() {
        return smsGatewayUrl;
    }

    public void setSmsGatewayUrl(final String smsGatewayUrl) {
        this.smsGatewayUrl = smsGatewayUrl;
    }
}
