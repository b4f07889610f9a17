/*
 * Holds the broker address and twenty-two Boolean flags, a produce and a consume flag for each of
 * eleven message kinds, all bound to XML attributes. There is no logic: each getter returns its
 * field as last set, nothing is checked, and no flag depends on another. Every field starts null,
 * so an attribute missing from the XML leaves its value null rather than false.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The RabbitMQ broker RabbitMqDriver connects to, and for each kind of message whether this task
 * produces it and whether it consumes it. Null host means localhost, null port 5672, and a null
 * flag is off.
 */
@XmlType(name = "RabbitMqDriverConfig", namespace = "z9security.com")
public class RabbitMqDriverConfig {
    /**
     * Kept as given, with no trimming or host check; the localhost fallback is not applied in this
     * class.
     */
    private String host;
    /**
     * No range check: 0, -1 or 70000 are stored unchanged, and null stays null.
     */
    private Integer port;
    /**
     * Boxed flags give callers three states. Unboxing a null one, as in if (cfg.getProduceEvts()),
     * throws NullPointerException, while Boolean.TRUE.equals(cfg.getProduceEvts()) treats null as
     * false.
     */
    private Boolean produceEvts;
    private Boolean consumeEvts;
    private Boolean produceDevStateRecords;
    private Boolean consumeDevStateRecords;
    private Boolean produceDbChanges;
    private Boolean consumeDbChanges;
    private Boolean produceDevActions;
    private Boolean consumeDevActions;
    private Boolean produceIncidents;
    private Boolean consumeIncidents;
    private Boolean produceNotifications;
    private Boolean consumeNotifications;
    private Boolean producePolicyAssertions;
    private Boolean consumePolicyAssertions;
    private Boolean produceSyncEvts;
    private Boolean consumeSyncEvts;
    private Boolean produceTemporaryPolicies;
    private Boolean consumeTemporaryPolicies;
    private Boolean produceDiscoveryReq;
    private Boolean consumeDiscoveryReq;
    private Boolean produceDiscoveryResp;
    private Boolean consumeDiscoveryResp;

    /**
     * JAXB names each attribute after its bean property, so this one is "host" and the flags are
     * "produceEvts", "consumeEvts" and so on. Renaming a getter renames its attribute, and
     * existing files would no longer set it.
     */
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

    /**
     * produceEvts and consumeEvts are separate attributes. One config may set both, either or
     * neither, and nothing here ties a consumer to a producer.
     */
    @XmlAttribute
    public Boolean getProduceEvts() {
        return produceEvts;
    }

    public void setProduceEvts(final Boolean produceEvts) {
        this.produceEvts = produceEvts;
    }

    @XmlAttribute
    public Boolean getConsumeEvts() {
        return consumeEvts;
    }

    public void setConsumeEvts(final Boolean consumeEvts) {
        this.consumeEvts = consumeEvts;
    }

    /**
     * The DevStateRecords pair follows the same rule: each flag stays unset until its own
     * attribute or setter gives it a value.
     */
    @XmlAttribute
    public Boolean getProduceDevStateRecords() {
        return produceDevStateRecords;
    }

    public void setProduceDevStateRecords(final Boolean produceDevStateRecords) {
        this.produceDevStateRecords = produceDevStateRecords;
    }

    @XmlAttribute
    public Boolean getConsumeDevStateRecords() {
        return consumeDevStateRecords;
    }

    public void setConsumeDevStateRecords(final Boolean consumeDevStateRecords) {
        this.consumeDevStateRecords = consumeDevStateRecords;
    }

    @XmlAttribute
    public Boolean getProduceDbChanges() {
        return produceDbChanges;
    }

    public void setProduceDbChanges(final Boolean produceDbChanges) {
        this.produceDbChanges = produceDbChanges;
    }

    /**
     * Setting consumeDbChanges leaves produceDbChanges untouched, and the reverse.
     */
    @XmlAttribute
    public Boolean getConsumeDbChanges() {
        return consumeDbChanges;
    }

    public void setConsumeDbChanges(final Boolean consumeDbChanges) {
        this.consumeDbChanges = consumeDbChanges;
    }

    @XmlAttribute
    public Boolean getProduceDevActions() {
        return produceDevActions;
    }

    /**
     * Setters accept null, which returns a flag to the unset state every field starts in.
     */
    public void setProduceDevActions(final Boolean produceDevActions) {
        this.produceDevActions = produceDevActions;
    }

    @XmlAttribute
    public Boolean getConsumeDevActions() {
        return consumeDevActions;
    }

    public void setConsumeDevActions(final Boolean consumeDevActions) {
        this.consumeDevActions = consumeDevActions;
    }

    @XmlAttribute
    public Boolean getProduceIncidents() {
        return produceIncidents;
    }

    public void setProduceIncidents(final Boolean produceIncidents) {
        this.produceIncidents = produceIncidents;
    }

    @XmlAttribute
    public Boolean getConsumeIncidents() {
        return consumeIncidents;
    }

    public void setConsumeIncidents(final Boolean consumeIncidents) {
        this.consumeIncidents = consumeIncidents;
    }

    /**
     * As everywhere here, the setter only assigns, so the value read back is exactly the object
     * stored.
     */
    @XmlAttribute
    public Boolean getProduceNotifications() {
        return produceNotifications;
    }

    public void setProduceNotifications(final Boolean produceNotifications) {
        this.produceNotifications = produceNotifications;
    }

    @XmlAttribute
    public Boolean getConsumeNotifications() {
        return consumeNotifications;
    }

    public void setConsumeNotifications(final Boolean consumeNotifications) {
        this.consumeNotifications = consumeNotifications;
    }

    /**
     * The PolicyAssertions pair is read and written like the others, with no default beyond null.
     */
    @XmlAttribute
    public Boolean getProducePolicyAssertions() {
        return producePolicyAssertions;
    }

    public void setProducePolicyAssertions(final Boolean producePolicyAssertions) {
        this.producePolicyAssertions = producePolicyAssertions;
    }

    @XmlAttribute
    public Boolean getConsumePolicyAssertions() {
        return consumePolicyAssertions;
    }

    public void setConsumePolicyAssertions(final Boolean consumePolicyAssertions) {
        this.consumePolicyAssertions = consumePolicyAssertions;
    }

    @XmlAttribute
    public Boolean getProduceSyncEvts() {
        return produceSyncEvts;
    }

    public void setProduceSyncEvts(final Boolean produceSyncEvts) {
        this.produceSyncEvts = produceSyncEvts;
    }

    @XmlAttribute
    public Boolean getConsumeSyncEvts() {
        return consumeSyncEvts;
    }

    public void setConsumeSyncEvts(final Boolean consumeSyncEvts) {
        this.consumeSyncEvts = consumeSyncEvts;
    }

    /**
     * Both TemporaryPolicies flags may be true at once; no check forbids it.
     */
    @XmlAttribute
    public Boolean getProduceTemporaryPolicies() {
        return produceTemporaryPolicies;
    }

    public void setProduceTemporaryPolicies(final Boolean produceTemporaryPolicies) {
        this.produceTemporaryPolicies = produceTemporaryPolicies;
    }

    @XmlAttribute
    public Boolean getConsumeTemporaryPolicies() {
        return consumeTemporaryPolicies;
    }

    public void setConsumeTemporaryPolicies(final Boolean consumeTemporaryPolicies) {
        this.consumeTemporaryPolicies = consumeTemporaryPolicies;
    }

    /**
     * DiscoveryReq and DiscoveryResp are two kinds with two flags each, and all four flags are set
     * independently.
     */
    @XmlAttribute
    public Boolean getProduceDiscoveryReq() {
        return produceDiscoveryReq;
    }

    public void setProduceDiscoveryReq(final Boolean produceDiscoveryReq) {
        this.produceDiscoveryReq = produceDiscoveryReq;
    }

    @XmlAttribute
    public Boolean getConsumeDiscoveryReq() {
        return consumeDiscoveryReq;
    }

    public void setConsumeDiscoveryReq(final Boolean consumeDiscoveryReq) {
        this.consumeDiscoveryReq = consumeDiscoveryReq;
    }

    @XmlAttribute
    public Boolean getProduceDiscoveryResp() {
        return produceDiscoveryResp;
    }

    public void setProduceDiscoveryResp(final Boolean produceDiscoveryResp) {
        this.produceDiscoveryResp = produceDiscoveryResp;
    }

    @XmlAttribute
    public Boolean getConsumeDiscoveryResp() {
        return consumeDiscoveryResp;
    }

    public void setConsumeDiscoveryResp(final Boolean consumeDiscoveryResp) {
        this.consumeDiscoveryResp = consumeDiscoveryResp;
    }
}
