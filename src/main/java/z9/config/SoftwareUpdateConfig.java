/*
 * Holds one optional XML attribute naming a folder, which JAXB fills through the annotated getter
 * and setter. Z9DaemonConfig keeps this whole object null unless the file has its element.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The folder that software updates and device files are stored under.
 */
@XmlType(name = "SoftwareUpdateConfig", namespace = "z9security.com")
public class SoftwareUpdateConfig {
    private String softwareUpdatePath;

    @XmlAttribute
    public String getSoftwareUpdatePath() {
        return softwareUpdatePath;
    }

    public void setSoftwareUpdatePath(final String softwareUpdatePath) {
        this.softwareUpdatePath = softwareUpdatePath;
    }
}
