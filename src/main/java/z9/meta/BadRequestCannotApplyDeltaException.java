/*
 * Thrown by UriForm when a delta path cannot be followed or written; it is an
 * ObjectModelException.
 */
package z9.meta;

/**
 * A delta names a property path that cannot be applied to its target.
 */
public class BadRequestCannotApplyDeltaException extends ObjectModelException {

	public BadRequestCannotApplyDeltaException(String message) {
		super(message);
	}
}
