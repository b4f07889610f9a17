/*
 * A JAXB-bound bean with one sub-config per part of the daemon, plus the ordered list of driver
 * class names. Z9DaemonConfigIO.read fills it from the file. Z9Daemon then lets driver-specific
 * command-line options change it, and keeps the same instance in Z9DaemonGlobals, where drivers
 * and RestartDaemonTask read it. Most sub-configs start as empty objects. The optional parts
 * (database, licence, web server, software update, clone path) stay null unless the file gives
 * them.
 */
package z9.config;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import z9.config.video.VideoDriverConfigs;

/**
 * The daemon's configuration, read from its XML file; command-line options are applied over it.
 * The drivers are named by class and started in the order given.
 */
@XmlRootElement(name = "z9DaemonConfig", namespace = "z9security.com")
@XmlType(name = "Z9DaemonConfig", namespace = "z9security.com")
public class Z9DaemonConfig {
    /**
     * Fully qualified names of DriverBase subclasses. Z9Daemon.start trims each name and loads it
     * with Class.forName, and fails the start if a class is unknown or is not a driver.
     */
    private List<String> drivers = new ArrayList<>();
    /**
     * When the XML omits one of these elements, JAXB leaves the field's starting value in place.
     * Callers therefore get an empty object, not null.
     */
    private RedisDriverConfig redisDriverConfig = new RedisDriverConfig();
    private IpcHttpPublisherConfig ipcHttpPublisherConfig = new IpcHttpPublisherConfig();
    private RabbitMqDriverConfig rabbitMqDriverConfig = new RabbitMqDriverConfig();
    private DormakabaEvoDriverConfig dormakabaEvoDriverConfig = new DormakabaEvoDriverConfig();
    private VideoDriverConfigs videoDriverConfigs = new VideoDriverConfigs();
    private SpCoreDriverConfig spCoreDriverConfig = new SpCoreDriverConfig();
    private PolicyDriverConfig policyDriverConfig = new PolicyDriverConfig();
    private MercuryDriverConfig mercuryDriverConfig = new MercuryDriverConfig();
    /**
     * Null when the file has no database element. The daemon then runs without a DbMgr, and a
     * configured JSON API makes the start fail.
     */
    private DbConfig dbConfig;
    /**
     * Its node id picks this node's rows in Z9DaemonConfigIO.getDriverConfig, and its node UUID
     * goes to LicenseFacade.initialize. Setting it to null makes both throw NullPointerException.
     */
    private NodeConfig nodeConfig = new NodeConfig();
    /**
     * Passed to LicenseFacade.initialize as it is, null included. A LicenseException from that
     * call only logs a warning.
     */
    private LicenseConfig licenseConfig;
    private String cloneConfigPathConfig;
    /**
     * Null unless the file gives it. When it is null, no JSON API is served.
     */
    private WebServerConfig webServerConfig;
    /**
     * Null unless the file gives it, so callers must check before reading the path.
     */
    private SoftwareUpdateConfig softwareUpdateConfig;
    private MessagingConfig messagingConfig = new MessagingConfig();

    /**
     * In the XML, each name is a driver element inside one drivers wrapper element. The order of
     * the elements is the order in which the drivers start.
     */
    @XmlElementWrapper(name = "drivers")
    @XmlElement(name = "driver")
    public List<String> getDrivers() {
        return drivers;
    }

    /**
     * Replacing the list does not touch drivers already running. RestartDaemonTask reads whatever
     * list is set when it runs.
     */
    public void setDrivers(final List<String> drivers) {
        this.drivers = drivers;
    }

    /**
     * Getter and setter pairs without annotations, like this one, are still bound by JAXB, as
     * child elements named after the property.
     */
    public RedisDriverConfig getRedisDriverConfig() {
        return redisDriverConfig;
    }

    public void setRedisDriverConfig(final RedisDriverConfig redisDriverConfig) {
        this.redisDriverConfig = redisDriverConfig;
    }

    public IpcHttpPublisherConfig getIpcHttpPublisherConfig() {
        return ipcHttpPublisherConfig;
    }

    public void setIpcHttpPublisherConfig(final IpcHttpPublisherConfig ipcHttpPublisherConfig) {
        this.ipcHttpPublisherConfig = ipcHttpPublisherConfig;
    }

    public RabbitMqDriverConfig getRabbitMqDriverConfig() {
        return rabbitMqDriverConfig;
    }

    public void setRabbitMqDriverConfig(final RabbitMqDriverConfig rabbitMqDriverConfig) {
        this.rabbitMqDriverConfig = rabbitMqDriverConfig;
    }

    public DormakabaEvoDriverConfig getDormakabaEvoDriverConfig() {
        return dormakabaEvoDriverConfig;
    }

    public void setDormakabaEvoDriverConfig(final DormakabaEvoDriverConfig dormakabaEvoDriverConfig) {
        this.dormakabaEvoDriverConfig = dormakabaEvoDriverConfig;
    }

    public VideoDriverConfigs getVideoDriverConfigs() {
        return videoDriverConfigs;
    }

    public void setVideoDriverConfigs(final VideoDriverConfigs videoDriverConfigs) {
        this.videoDriverConfigs = videoDriverConfigs;
    }

    public SpCoreDriverConfig getSpCoreDriverConfig() {
        return spCoreDriverConfig;
    }

    public void setSpCoreDriverConfig(final SpCoreDriverConfig spCoreDriverConfig) {
        this.spCoreDriverConfig = spCoreDriverConfig;
    }

    public PolicyDriverConfig getPolicyDriverConfig() {
        return policyDriverConfig;
    }

    public void setPolicyDriverConfig(final PolicyDriverConfig policyDriverConfig) {
        this.policyDriverConfig = policyDriverConfig;
    }

    public MercuryDriverConfig getMercuryDriverConfig() {
        return mercuryDriverConfig;
    }

    public void setMercuryDriverConfig(final MercuryDriverConfig mercuryDriverConfig) {
        this.mercuryDriverConfig = mercuryDriverConfig;
    }

    /**
     * May be null. Callers such as Z9Daemon.start and RestartDaemonTask check for null before
     * opening a DbMgr.
     */
    public DbConfig getDbConfig() {
        return dbConfig;
    }

    public void setDbConfig(final DbConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public NodeConfig getNodeConfig() {
        return nodeConfig;
    }

    public void setNodeConfig(final NodeConfig nodeConfig) {
        this.nodeConfig = nodeConfig;
    }

    /**
     * May be null and is passed on unchanged to LicenseFacade.initialize.
     */
    public LicenseConfig getLicenseConfig() {
        return licenseConfig;
    }

    public void setLicenseConfig(final LicenseConfig licenseConfig) {
        this.licenseConfig = licenseConfig;
    }

    /**
     * The path of this unit's clone config file, if not the default one.
     */
    public String getCloneConfigPathConfig() {
        return cloneConfigPathConfig;
    }

    public void setCloneConfigPathConfig(final String cloneConfigPathConfig) {
        this.cloneConfigPathConfig = cloneConfigPathConfig;
    }

    /**
     * May be null. Z9Daemon.startJsonApi treats null the same as a config with no port.
     */
    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

    public void setWebServerConfig(final WebServerConfig webServerConfig) {
        this.webServerConfig = webServerConfig;
    }

    /**
     * May be null, so check before reading the path.
     */
    public SoftwareUpdateConfig getSoftwareUpdateConfig() {
        return softwareUpdateConfig;
    }

    public void setSoftwareUpdateConfig(final SoftwareUpdateConfig softwareUpdateConfig) {
        this.softwareUpdateConfig = softwareUpdateConfig;
    }

    /**
     * Starts as an empty MessagingConfig, so this returns an object even when the XML has no
     * element for it.
     */
    public MessagingConfig getMessagingConfig() {
        return messagingConfig;
    }

    public void setMessagingConfig(final MessagingConfig messagingConfig) {
        this.messagingConfig = messagingConfig;
    }
}
