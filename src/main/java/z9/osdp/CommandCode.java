/*
 * Maps each command to its wire byte and the reply codes accepted for it; decoding turns a command
 * byte back into a constant through fromCode.
 */
package z9.osdp;

import z9.util.Bytes;

/**
 * OSDP command codes (ACU to PD), each with the replies it may get besides a NAK.
 */
public enum CommandCode
{
	POLL(0x60, ReplyCode.ACK, ReplyCode.LSTATR, ReplyCode.RAW),
	ID(0x61, ReplyCode.PDID),
	CAP(0x62, ReplyCode.PDCAP),
	LSTAT(0x64, ReplyCode.LSTATR),
	KEYSET(0x75, ReplyCode.ACK),
	/** secure channel: start a session */
	CHLNG(0x76, ReplyCode.CCRYPT),
	/** secure channel: server cryptogram */
	SCRYPT(0x77, ReplyCode.RMAC_I);

	final byte code;
	private final ReplyCode[] expectReplyCodes;

	CommandCode(int code, ReplyCode... expectReplyCodes)
	{
		this.code = (byte)code;
		this.expectReplyCodes = expectReplyCodes;
	}

	public ReplyCode[] getExpectReplyCodes()
	{
		// A copy, so a caller cannot change the expected replies shared by every user of the
		// constant.
		return this.expectReplyCodes.clone();
	}

	/**
	 * Linear search over the constants; an unlisted byte is a checked error, never null.
	 */
	static CommandCode fromCode(byte code) throws OSDPMessageException
	{
		for (CommandCode c : values()) {
			if (c.code == code) {
				return c;
			}
		}
		throw new OSDPMessageException("Unknown command code 0x"+ Bytes.toHexString(code));
	}
}
