/*
 * Carries an optional JSON body alongside the message. Only the two-argument constructor sets it,
 * so the other two constructors always leave getJsonBody returning null.
 */
package z9.webserver;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The request cannot be carried out as sent: HTTP 400. With a JSON body, that body is the reply.
 */
public class BadRequestException extends RuntimeException {

	@CheckForNull
	private final String jsonBody;

	public BadRequestException(String message) {
		super(message);
		this.jsonBody = null;
	}

	public BadRequestException(Throwable cause) {
		// Reuses the cause's message, which may be null.
		super(cause.getMessage(), cause);
		this.jsonBody = null;
	}

	public BadRequestException(String message, String jsonBody) {
		super(message);
		this.jsonBody = jsonBody;
	}

	@CheckForNull
	public String getJsonBody() {
		return jsonBody;
	}
}
