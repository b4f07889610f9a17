package z9.osdp;

/**
 * Told by {@link OSDPAcuThread} what its readers answer. Called on the polling thread.
 */
public interface OSDPAcuThreadThreadObserver
{
	/** Every reply that passed the checks. */
	void onPacket(byte addr, OSDPPacket packet);

	/** A reply that could not be read or accepted; the reader is taken offline. */
	void onPacketException(byte addr, OSDPMessageException e);

	/** No reply in time; the reader is taken offline. Return true to restart polling from the first address. */
	boolean onReadTimeout(byte addr);

	/** The outcome of a queued KEYSET. */
	void onKeyTransfer(byte addr, boolean success, String keyIdentifier);

	/** A failure that ends polling; addr is 0xff. */
	void onException(byte addr, Exception e);
}
