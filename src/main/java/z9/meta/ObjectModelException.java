/*
 * Checked exception for object model failures, optionally keeping the underlying cause for
 * inspection.
 */
package z9.meta;

/**
 * The object model cannot do what was asked of it.
 */
public class ObjectModelException extends Exception {

	public ObjectModelException(String message) {
		super(message);
	}

	public ObjectModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
