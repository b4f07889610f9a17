/*
 * Exposes an object's optimistic-locking version as a nullable Integer.
 */
package z9.om;

/**
 * An object with an optimistic-locking version.
 */
public interface Versioned {
	Integer getVersion();

	void setVersion(Integer version);
}
