/*
 * Lets code get and set a name on any implementing object alike.
 */
package z9.om;

/**
 * An object with a name.
 */
public interface Named {
	String getName();

	void setName(String name);
}
