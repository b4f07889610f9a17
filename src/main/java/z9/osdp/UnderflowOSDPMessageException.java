/*
 * Decoding throws it before setting any field, so the same bytes can be decoded again once more
 * arrive.
 */
package z9.osdp;

/**
 * The bytes read so far do not yet hold a whole packet; more must be read.
 */
public class UnderflowOSDPMessageException extends OSDPMessageException
{
	private static final long serialVersionUID = 1L;

	public UnderflowOSDPMessageException(String message)
	{
		super(message);
	}
}
