/*
 * Lets code get and set a user-chosen tag on any implementing object.
 */
package z9.om;

/**
 * An object with a tag: an identifier of the user's choosing.
 */
public interface Taggable {
	String getTag();

	void setTag(String tag);
}
