package z9.om.api;

/**
 * Kind of API client.
 */
public enum ApiClientType {
	MOBILE_APP
}
