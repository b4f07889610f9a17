/*
 * Checked failure of cred-holder messaging; the two-argument form keeps the underlying mail or
 * HTTP error as its cause.
 */
package z9.messaging;

/**
 * A message to a cred holder could not be sent.
 */
public class CredHolderMessagingException extends Exception {

	public CredHolderMessagingException(String message) {
		super(message);
	}

	public CredHolderMessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
