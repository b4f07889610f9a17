/*
 * Builds and parses single OSDP frames. Both public encode methods end in one private encode that
 * sizes, assembles and seals the frame, then writes it to out in one go. Both decode methods run
 * decodeFrame, which checks framing and check bytes before filling addr, ctrl, the code, scb and
 * data. Encryption, MAC and decryption are handed to an OSDPSecurityAndControl whose chained state
 * must follow the order of frames.
 */
package z9.osdp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import z9.osdp.data.OSDPData;
import z9.util.Bytes;

/**
 * One OSDP frame: SOM, address, length, control, optional security block, command or reply
 * code, data, MAC (within a secure channel session), then a CRC-16 or a checksum. The length
 * counts the whole frame from SOM to the last check byte, least significant byte first.
 */
public class OSDPPacket
{
	/**
	 * MAX_LENGTH matches the two-byte length field; MAC_LENGTH is how many bytes of the 16-byte
	 * MAC block a frame carries.
	 */
	static final byte SOM = 0x53;
	private static final byte MARK = (byte)0xff;
	private static final int MAX_LENGTH = 0xffff;
	static final int MAC_LENGTH = 4;

	// security block types
	static final byte SCS_11 = 0x11, SCS_12 = 0x12, SCS_13 = 0x13, SCS_14 = 0x14;
	static final byte SCS_15 = 0x15, SCS_16 = 0x16, SCS_17 = 0x17, SCS_18 = 0x18;

	/**
	 * The control byte: bits 0-1 sequence number, bit 2 set for a CRC-16 (clear for a
	 * checksum), bit 3 set when a security block follows.
	 */
	public static class Control
	{
		public byte sqn;
		public boolean crc = true;
		public boolean scb;

		public Control()
		{
		}

		public Control(byte sqn)
		{
			this.sqn = sqn;
		}

		byte toByte()
		{
			// For example sqn 2 with a CRC and no security block gives 0x06; a sequence number
			// above 3 keeps only its low two bits.
			return (byte)((this.sqn & 0x03) | (this.crc ? 0x04 : 0) | (this.scb ? 0x08 : 0));
		}

		static Control fromByte(byte b)
		{
			Control ctrl = new Control((byte)(b & 0x03));
			ctrl.crc = (b & 0x04) != 0;
			ctrl.scb = (b & 0x08) != 0;
			return ctrl;
		}
	}

	public byte addr;
	public Control ctrl;
	public CommandCode commandCode;
	public ReplyCode replyCode;
	public OSDPData data;
	/** The security block (length, type, data) sent when ctrl.scb is set. */
	byte[] scb;

	/** An empty packet to decode into. */
	public OSDPPacket()
	{
	}

	public OSDPPacket(byte addr, Control ctrl, CommandCode commandCode)
	{
		this(addr, ctrl, commandCode, null);
	}

	public OSDPPacket(byte addr, Control ctrl, CommandCode commandCode, OSDPData data)
	{
		this.addr = addr;
		this.ctrl = ctrl;
		this.commandCode = commandCode;
		this.data = data;
	}

	/** Writes the command in clear, with the security block if one is set. */
	public void encode(ByteArrayOutputStream out) throws OSDPMessageException
	{
		encode(out, dataBytes(), null);
	}

	/**
	 * Writes the command within an established secure channel session: its data encrypted, if
	 * any, and a MAC.
	 */
	public void encode(ByteArrayOutputStream out, OSDPSecurityAndControl security) throws OSDPMessageException
	{
		byte[] plain = dataBytes();
		this.ctrl.scb = true;
		// In a session every command carries a block: SCS_17 when there is data, SCS_15 when there
		// is none, and empty data is not encrypted. Encryption runs before the MAC, so both chain
		// on the same last R-MAC.
		this.scb = new byte[] { 2, plain.length > 0 ? SCS_17 : SCS_15 };
		encode(out, plain.length > 0 ? security.encryptData(plain) : plain, security);
	}

	private void encode(ByteArrayOutputStream out, byte[] data, OSDPSecurityAndControl security) throws OSDPMessageException
	{
		// With ctrl.scb set but no block stored, nothing is written and bit 3 is cleared below, so
		// the control byte matches the frame.
		byte[] scb = this.ctrl.scb && this.scb != null ? this.scb : new byte[0];
		int checkLength = this.ctrl.crc ? 2 : 1;
		// Six fixed bytes (SOM, address, two length bytes, control, code) plus the rest: a POLL in
		// clear with a CRC is 8 bytes, and a session command with one data byte is 6+2+16+4+2 =
		// 30.
		int length = 6 + scb.length + data.length + (security != null ? MAC_LENGTH : 0) + checkLength;
		if (length > MAX_LENGTH) {
			throw new OSDPMessageException("Packet too long: "+ length +" bytes");
		}
		byte ctrlByte = this.ctrl.toByte();
		if (scb.length == 0) {
			ctrlByte &= ~0x08;
		}

		ByteArrayOutputStream frame = new ByteArrayOutputStream(length);
		frame.write(SOM);
		frame.write(this.addr);
		// write keeps only the low 8 bits, so the length goes low byte first: 8 becomes 0x08 0x00.
		frame.write(length);
		frame.write(length >> 8);
		frame.write(ctrlByte);
		frame.writeBytes(scb);
		frame.write(this.commandCode.code);
		frame.writeBytes(data);
		if (security != null) {
			// The MAC covers SOM through the data; the CRC or checksum then covers the MAC too.
			frame.writeBytes(security.computeOutgoingMac(frame.toByteArray()));
		}
		byte[] bytes = frame.toByteArray();
		if (this.ctrl.crc) {
			int crc = crc16(bytes, 0, bytes.length);
			frame.write(crc);
			frame.write(crc >> 8);
		}
		else {
			frame.write(checksum(bytes, 0, bytes.length));
		}
		out.writeBytes(frame.toByteArray());
	}

	private byte[] dataBytes()
	{
		return this.data == null ? new byte[0] : this.data.bytes;
	}

	/**
	 * Decodes a packet in clear, a reply when the address has bit 7 set, otherwise a command.
	 */
	public void decode(BufferWithOffset in) throws OSDPMessageException
	{
		decodeFrame(in, null, null);
	}

	/**
	 * Decodes a reply or a command, decrypting its data when the security block says it is
	 * encrypted. Changes nothing in {@code security}; the MAC is checked separately.
	 *
	 * @throws UnderflowOSDPMessageException when the bytes do not yet hold a whole packet
	 */
	public void decode(BufferWithOffset in, boolean isReply, OSDPSecurityAndControl security) throws OSDPMessageException
	{
		decodeFrame(in, Boolean.valueOf(isReply), security);
	}

	private void decodeFrame(BufferWithOffset in, Boolean isReply, OSDPSecurityAndControl security) throws OSDPMessageException
	{
		byte[] buf = in.buf;
		int start = in.offset;
		int end = in.offset + in.length;
		// mark bytes may precede the SOM
		while (start < end && buf[start] == MARK) {
			start++;
		}
		// Five bytes are needed to reach the control byte; below that, a first non-mark byte other
		// than SOM is an error, and anything else may still grow into a frame.
		if (end - start < 5) {
			if (end > start && buf[start] != SOM) {
				throw new OSDPMessageException("No SOM: 0x"+ Bytes.toHexString(buf[start]));
			}
			throw new UnderflowOSDPMessageException("Underflow");
		}
		if (buf[start] != SOM) {
			throw new OSDPMessageException("No SOM: 0x"+ Bytes.toHexString(buf[start]));
		}
		int length = (buf[start + 2] & 0xff) | (buf[start + 3] & 0xff) << 8;
		// Seven is the smallest frame: five header bytes, a code and a one-byte checksum. Bytes
		// past length are left for a later frame.
		if (length < 7) {
			throw new OSDPMessageException("Bad length "+ length);
		}
		if (end - start < length) {
			throw new UnderflowOSDPMessageException("Underflow");
		}

		this.addr = buf[start + 1];
		this.ctrl = Control.fromByte(buf[start + 4]);
		int checkLength = this.ctrl.crc ? 2 : 1;
		// checked is where the check bytes start, so the CRC or checksum is computed over SOM up
		// to them; a mismatch rejects the frame before any code is looked up.
		int checked = length - checkLength;
		if (this.ctrl.crc) {
			int crc = (buf[start + checked] & 0xff) | (buf[start + checked + 1] & 0xff) << 8;
			if (crc != crc16(buf, start, checked)) {
				throw new OSDPMessageException("Bad CRC");
			}
		}
		else if (buf[start + checked] != checksum(buf, start, checked)) {
			throw new OSDPMessageException("Bad checksum");
		}

		int i = start + 5;
		byte scbType = 0;
		this.scb = null;
		if (this.ctrl.scb) {
			int scbLength = buf[i] & 0xff;
			// The block's first byte is its own length; it must hold length and type and leave at
			// least one byte for the code before the check bytes.
			if (scbLength < 2 || i + scbLength >= start + checked) {
				throw new OSDPMessageException("Bad security block length "+ scbLength);
			}
			this.scb = Arrays.copyOfRange(buf, i, i + scbLength);
			scbType = this.scb[1];
			i += scbLength;
		}
		// Types SCS_15 to SCS_18 put a 4-byte MAC before the check bytes; it is cut from the data
		// and not verified here.
		boolean hasMac = scbType >= SCS_15 && scbType <= SCS_18;
		int dataEnd = start + checked - (hasMac ? MAC_LENGTH : 0);
		if (i >= dataEnd) {
			throw new OSDPMessageException("Bad length "+ length);
		}
		byte code = buf[i++];
		// With no direction given, bit 7 of the address decides: 0x81 decodes as a reply, 0x01 as
		// a command.
		if (isReply == null ? (this.addr & 0x80) != 0 : isReply) {
			this.replyCode = ReplyCode.fromCode(code);
		}
		else {
			this.commandCode = CommandCode.fromCode(code);
		}

		byte[] data = Arrays.copyOfRange(buf, i, dataEnd);
		if ((scbType == SCS_17 || scbType == SCS_18) && data.length > 0) {
			if (security == null) {
				throw new OSDPMessageException("Encrypted data without a secure channel");
			}
			data = security.decryptData(data);
		}
		this.data = new OSDPData(data);
	}

	@Override
	public String toString()
	{
		return (this.replyCode != null ? this.replyCode.toString() : String.valueOf(this.commandCode))
			+" addr=0x"+ Bytes.toHexString(this.addr)
			+ (this.scb != null && this.ctrl != null && this.ctrl.scb ? " scb="+ Bytes.toHexString(this.scb) : "")
			+ (this.data != null && this.data.bytes.length > 0 ? " data="+ this.data : "");
	}

	/** CRC-16/AUG-CCITT: polynomial 0x1021, initial value 0x1D0F, not reflected. */
	static int crc16(byte[] buf, int offset, int length)
	{
		int crc = 0x1d0f;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (buf[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}

	/** The two's complement of the sum of the bytes. */
	static byte checksum(byte[] buf, int offset, int length)
	{
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			// Signed bytes give the same low 8 bits as unsigned ones; negating makes frame plus
			// checksum sum to 0 mod 256, e.g. a sum of 0x1A3 gives 0x5D.
			sum += buf[i];
		}
		return (byte)-sum;
	}
}
