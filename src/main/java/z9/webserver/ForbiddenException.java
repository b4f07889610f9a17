/*
 * An unchecked exception with a fixed message, thrown without a throws clause.
 */
package z9.webserver;

/**
 * The user may not do this: HTTP 403.
 */
public class ForbiddenException extends RuntimeException {

	public ForbiddenException() {
		super("Forbidden");
	}
}
