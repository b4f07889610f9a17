/*
 * Maps each reply to its wire byte; fromCode turns a decoded reply byte into a constant and throws
 * for bytes not listed.
 */
package z9.osdp;

import z9.util.Bytes;

/**
 * OSDP reply codes (PD to ACU).
 */
public enum ReplyCode
{
	ACK(0x40),
	NAK(0x41),
	PDID(0x45),
	PDCAP(0x46),
	LSTATR(0x48),
	/** card data, raw */
	RAW(0x50),
	/** secure channel: client cryptogram */
	CCRYPT(0x76),
	/** secure channel: initial R-MAC */
	RMAC_I(0x78);

	final byte code;

	ReplyCode(int code)
	{
		this.code = (byte)code;
	}

	static ReplyCode fromCode(byte code) throws OSDPMessageException
	{
		for (ReplyCode c : values()) {
			if (c.code == code) {
				return c;
			}
		}
		throw new OSDPMessageException("Unknown reply code 0x"+ Bytes.toHexString(code));
	}
}
