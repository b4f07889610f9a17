/*
 * Formats bytes as upper-case hex for log lines. A single byte gives two digits, and an array or a
 * slice of one gives pairs of digits with a space between pairs.
 */
package z9.util;

import java.util.HexFormat;

/**
 * Hex dumps of bytes for logs.
 */
public final class Bytes
{
	/**
	 * Without a delimiter, {0x0A, (byte) 0xFF} would run together as "0AFF"; this format serves
	 * the single-byte method.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	/**
	 * Puts one space between byte pairs, so {0x0A, (byte) 0xFF} gives "0A FF" and an empty slice
	 * gives "".
	 */
	private static final HexFormat HEX_SPACED = HexFormat.ofDelimiter(" ").withUpperCase();

	private Bytes()
	{
	}

	/** Two hex digits, e.g. "0F". */
	public static String toHexString(byte b)
	{
		return HEX.toHexDigits(b);
	}

	/** The bytes as hex digits, a space between bytes. */
	public static String toHexString(byte[] buf)
	{
		return toHexString(buf, 0, buf.length);
	}

	/** {@code length} bytes from {@code offset} as hex digits, a space between bytes. */
	public static String toHexString(byte[] buf, int offset, int length)
	{
		// HexFormat takes an end index rather than a length, so the end is offset + length. A
		// range outside the array makes HexFormat throw IndexOutOfBoundsException.
		return HEX_SPACED.formatHex(buf, offset, offset + length);
	}
}
