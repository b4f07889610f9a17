/*
 * A driver config type that adds nothing to DriverConfig and only gives its class its own XML type
 * name.
 */
package z9.config.video;

import jakarta.xml.bind.annotation.XmlType;

import z9.config.DriverConfig;

@XmlType(name = "Z9VideoDriverConfig", namespace = "z9security.com")
public class Z9VideoDriverConfig extends DriverConfig {
}
