/*
 * Contract for objects carrying a readable and writable free-text comments string.
 */
package z9.om;

/**
 * An object with free-text comments.
 */
public interface Commented {
	String getComments();

	void setComments(String comments);
}
