/*
 * Lets code get and set a string uuid on any implementing object.
 */
package z9.om;

/**
 * An object with a universally unique id.
 */
public interface Uuidable {
	String getUuid();

	void setUuid(String uuid);
}
