/*
 * Every instance carries a fresh one-byte array holding 0x00.
 */
package z9.osdp.data.command;

import z9.osdp.data.OSDPData;

/**
 * The one-byte request of CAP and ID: 0x00, the standard report.
 */
public class RequestCode extends OSDPData
{
	public RequestCode()
	{
		super(new byte[] { 0x00 });
	}
}
