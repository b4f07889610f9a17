/*
 * Root XML element read by CloneConfigIO. It holds one attribute and no logic.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Present on a unit that is a clone of another: the backups it restores were made on the source
 * unit, so an encrypted one is opened with the source node's key.
 */
@XmlRootElement(name = "cloneConfig", namespace = "z9security.com")
@XmlType(name = "CloneConfig", namespace = "z9security.com")
public class CloneConfig {
    /**
     * Left null when the attribute is absent from the file. Its format is not checked here.
     */
    private String sourceNodeUuid;

    /**
     * JAXB names the attribute after the property, sourceNodeUuid, so renaming the getter renames
     * it in existing files.
     */
    @XmlAttribute
    public String getSourceNodeUuid() {
        return sourceNodeUuid;
    }

    public void setSourceNodeUuid(final String sourceNodeUuid) {
        this.sourceNodeUuid = sourceNodeUuid;
    }
}
