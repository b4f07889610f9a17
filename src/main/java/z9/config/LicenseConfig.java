package z9.config;

import jakarta.xml.bind.annotation.XmlType;

/**
 * The daemon config's licensing element, handed to licensing at start. It names no licence: none
 * can be had for this build.
 */
@XmlType(name = "LicenseConfig", namespace = "z9security.com")
public class LicenseConfig {
}
