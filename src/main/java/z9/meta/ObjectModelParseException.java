/*
 * Subtype of ObjectModelException for a value that fails to parse; its only constructor takes the
 * parse failure as cause.
 */
package z9.meta;

/**
 * A value cannot be read as the type of the property it is meant for.
 */
public class ObjectModelParseException extends ObjectModelException {

	public ObjectModelParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
