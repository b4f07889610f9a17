/*
 * Checked base type, so one catch handles every OSDP packet failure.
 */
package z9.osdp;

/**
 * A packet that could not be built, read or accepted.
 */
public class OSDPMessageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OSDPMessageException(String message)
	{
		super(message);
	}
}
