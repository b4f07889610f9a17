/*
 * Read-only contract: only a getter for the external id is required.
 */
package z9.om;

/**
 * An object with the id another system knows it by.
 */
public interface ExternallyIdentified {
	String getExternalId();
}
