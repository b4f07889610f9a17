/*
 * Extends OSDPMessageException, so general handlers also catch NAK replies.
 */
package z9.osdp;

/**
 * The reader answered with a NAK.
 */
public class NakOSDPMessageException extends OSDPMessageException
{
	private static final long serialVersionUID = 1L;

	public NakOSDPMessageException(String message)
	{
		super(message);
	}
}
