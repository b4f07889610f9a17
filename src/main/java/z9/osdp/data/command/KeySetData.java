/*
 * Builds KEYSET data by putting the key's type and length in front of it; a 16-byte key gives 18
 * bytes: 0x01, 16, then the key.
 */
package z9.osdp.data.command;

import z9.osdp.data.OSDPData;

/**
 * KEYSET data: key type 0x01 (secure channel base key), key length, key. {@code keyIdentifier}
 * names the key to the caller and is not sent.
 */
public class KeySetData extends OSDPData
{
	private static final byte KEY_TYPE_SCBK = 0x01;

	public final String keyIdentifier;

	public KeySetData(String keyIdentifier, byte[] key)
	{
		// The header is built before super runs, because bytes is final and can be set only there.
		super(withHeader(key));
		this.keyIdentifier = keyIdentifier;
	}

	private static byte[] withHeader(byte[] key)
	{
		byte[] bytes = new byte[key.length + 2];
		bytes[0] = KEY_TYPE_SCBK;
		bytes[1] = (byte)key.length;
		System.arraycopy(key, 0, bytes, 2, key.length);
		return bytes;
	}

	// the key stays out of logs
	@Override
	public String toString()
	{
		return "keyIdentifier="+ this.keyIdentifier;
	}
}
