package z9.om.api;

import jakarta.xml.bind.annotation.XmlType;

/**
 * A device found by discovery.
 */
@XmlType(name = "DevDiscoveryResult", namespace = "z9security.com")
public class DevDiscoveryResult {

}
