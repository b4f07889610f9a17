/*
 * Keeps the array as given, without copying it or checking offset and length against its size.
 */
package z9.osdp;

/**
 * A view of {@code length} bytes of {@code buf} starting at {@code offset}.
 */
public class BufferWithOffset
{
	public final byte[] buf;
	public final int offset;
	public final int length;

	public BufferWithOffset(byte[] buf, int offset, int length)
	{
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}
}
