/*
 * Holds the given array without copying, so later changes to it show through bytes and toString.
 */
package z9.osdp.data;

import z9.util.Bytes;

/**
 * The data of an OSDP packet: the bytes after the command or reply code, in clear.
 */
public class OSDPData
{
	public final byte[] bytes;

	public OSDPData(byte[] bytes)
	{
		this.bytes = bytes;
	}

	@Override
	public String toString()
	{
		return Bytes.toHexString(this.bytes);
	}
}
