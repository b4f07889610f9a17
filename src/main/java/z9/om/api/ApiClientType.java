/*
 * Lists the kinds of API client; its only value is MOBILE_APP.
 */
package z9.om.api;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Kind of API client.
 */
@XmlType(name = "ApiClientType", namespace = "z9security.com")
public enum ApiClientType {
	MOBILE_APP
}
