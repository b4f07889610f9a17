/*
 * Extends OSDPMessageException, so a handler catching that type also catches these missing or
 * mismatched replies.
 */
package z9.osdp;

/**
 * A reply that did not come, or not from the expected address, sequence number or code.
 */
public class AckNakTimeoutOSDPMessageException extends OSDPMessageException
{
	private static final long serialVersionUID = 1L;

	public AckNakTimeoutOSDPMessageException(String message)
	{
		super(message);
	}
}
