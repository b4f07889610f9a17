package z9.om.api;

import jakarta.xml.bind.annotation.XmlType;

/**
 * What to look for when discovering the devices below a parent device.
 */
@XmlType(name = "DevDiscoveryParams", namespace = "z9security.com")
public class DevDiscoveryParams {

}
