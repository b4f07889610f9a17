/*
 * Extends OSDPMessageException, so general packet-failure handlers also catch a full send queue.
 */
package z9.osdp;

/**
 * A reader already has its limit of packets waiting to be sent.
 */
public class QueueOverflowOSDPMessageException extends OSDPMessageException
{
	private static final long serialVersionUID = 1L;

	public QueueOverflowOSDPMessageException(String message)
	{
		super(message);
	}
}
