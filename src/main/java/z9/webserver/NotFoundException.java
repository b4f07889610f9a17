/*
 * An unchecked exception whose message is "Not found" unless the caller gives one.
 */
package z9.webserver;

/**
 * The object asked for does not exist: HTTP 404.
 */
public class NotFoundException extends RuntimeException {

	public NotFoundException() {
		super("Not found");
	}

	public NotFoundException(String message) {
		super(message);
	}
}
