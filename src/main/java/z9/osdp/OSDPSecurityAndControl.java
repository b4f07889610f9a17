/*
 * Drives one reader's secure channel in a fixed order: generateCHLNGPacket, generateSCRYPTPacket
 * on the CCRYPT reply, then validateRmacIPacket. After that, OSDPPacket's secure encode and decode
 * call the package-private MAC and crypto methods. Each command's MAC becomes cMac, which sets the
 * IV and MAC chain for the next reply. Each accepted reply MAC becomes rMac, which does the same
 * for the next command, so frames must be handled strictly in turn.
 */
package z9.osdp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import z9.osdp.data.OSDPData;
import z9.util.Bytes;

/**
 * The ACU side of the OSDP secure channel (AES-128) with one reader.
 * <p>
 * The base key is SCBK-D, the default key, or the SCBK derived from the master key and the
 * reader's cUID. The handshake is CHLNG (RND.A) → CCRYPT (cUID, RND.B, client cryptogram) →
 * SCRYPT (server cryptogram) → RMAC_I (initial R-MAC). It gives the session keys S-ENC, S-MAC1
 * and S-MAC2. Within the session, each packet carries a MAC chained on the other side's last
 * MAC, and its data, if any, is encrypted with S-ENC.
 */
public class OSDPSecurityAndControl
{
	public enum OSDPChannelType
	{
		/** the default base key */
		SecureChannelSCBKD,
		/** a base key derived from the master key */
		SecureChannelSCBK
	}

	private static final byte[] SCBK_D = HexFormat.of().parseHex("303132333435363738393A3B3C3D3E3F");
	private static final byte SESSION_ACCEPTED = 0x01;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Read by generateSCRYPTPacket to pick the base key and by setPacketSecurityAndControl for the
	 * key byte; SecureChannelSCBK also needs setMasterKey first.
	 */
	public OSDPChannelType channelType;

	private byte[] masterKey;
	private boolean readerSupportsSecureChannel;
	private boolean sessionEstablished;
	private byte[] rndA;
	private byte[] serverCryptogram;
	private byte[] sEnc;
	private byte[] sMac1;
	private byte[] sMac2;
	/** the last full MAC of a command, and of a reply */
	private byte[] cMac;
	private byte[] rMac;

	/** The master key as 32 hex digits. */
	public void setMasterKey(String masterKey)
	{
		// HexFormat rejects odd lengths or non-hex characters; 32 digits give the required 16
		// bytes.
		this.masterKey = HexFormat.of().parseHex(masterKey);
		if (this.masterKey.length != 16) {
			throw new IllegalArgumentException("An AES-128 master key has 16 bytes, not "+ this.masterKey.length);
		}
	}

	public boolean doesReaderSupportSecureChannel()
	{
		return this.readerSupportsSecureChannel;
	}

	public boolean isSecureChannelSessionEstablished()
	{
		return this.sessionEstablished;
	}

	/**
	 * Reads the capabilities of a PDCAP reply: triples of function code, compliance and number.
	 * Function code 9 (communication security) with compliance bit 0 means AES-128 support.
	 */
	public void checkAndSetReaderCapabilities(byte addr, OSDPPacket pdcap)
	{
		byte[] caps = pdcap.data.bytes;
		this.readerSupportsSecureChannel = false;
		// Only whole triples are read, and a trailing partial one is ignored: {9, 1, 0} sets
		// support, {9, 0, 0} does not. The reset above makes each PDCAP replace the last result.
		for (int i = 0; i + 2 < caps.length; i += 3) {
			if (caps[i] == 9 && (caps[i + 1] & 0x01) != 0) {
				this.readerSupportsSecureChannel = true;
			}
		}
	}

	/** Starts a new session: a CHLNG with a fresh RND.A. */
	public OSDPPacket generateCHLNGPacket(byte addr)
	{
		// Ends any earlier session, so decryptData and validateIncomingMac refuse until an RMAC_I
		// is validated again.
		this.sessionEstablished = false;
		this.rndA = new byte[8];
		random.nextBytes(this.rndA);
		return new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.CHLNG, new OSDPData(this.rndA.clone()));
	}

	/** Attaches the security block of a CHLNG (SCS_11) or SCRYPT (SCS_13), which names the key used. */
	public void setPacketSecurityAndControl(OSDPPacket packet)
	{
		byte type = packet.commandCode == CommandCode.CHLNG ? OSDPPacket.SCS_11 : OSDPPacket.SCS_13;
		// A third byte of 1 names the derived SCBK and 0 names SCBK-D; any command other than
		// CHLNG gets SCS_13.
		packet.scb = new byte[] { 3, type, (byte)(this.channelType == OSDPChannelType.SecureChannelSCBK ? 1 : 0) };
		packet.ctrl.scb = true;
	}

	/**
	 * Derives the session keys from the CCRYPT reply, checks the reader's cryptogram and answers
	 * with the server cryptogram.
	 */
	public OSDPPacket generateSCRYPTPacket(byte addr, OSDPPacket ccrypt) throws OSDPMessageException
	{
		byte[] data = ccrypt.data.bytes;
		// CCRYPT data is cUID (8 bytes), RND.B (8) and the client cryptogram (16); a null rndA
		// means no CHLNG was generated.
		if (this.rndA == null || data.length != 32) {
			throw new OSDPMessageException("Unexpected CCRYPT from 0x"+ Bytes.toHexString(addr));
		}
		byte[] cUID = Arrays.copyOfRange(data, 0, 8);
		byte[] rndB = Arrays.copyOfRange(data, 8, 16);
		byte[] scbk = SCBK_D;
		if (this.channelType == OSDPChannelType.SecureChannelSCBK) {
			byte[] diversifier = new byte[16];
			// The diversifier is cUID followed by its complement, e.g. 0x12 paired with 0xED.
			for (int i = 0; i < 8; i++) {
				diversifier[i] = cUID[i];
				diversifier[i + 8] = (byte)~cUID[i];
			}
			scbk = aes(this.masterKey, diversifier);
		}
		// Each input is 0x01, a type byte, then the first six bytes of RND.A, zero-filled to one
		// block.
		this.sEnc = aes(scbk, sessionKeyInput(0x82));
		this.sMac1 = aes(scbk, sessionKeyInput(0x01));
		this.sMac2 = aes(scbk, sessionKeyInput(0x02));

		// The client cryptogram must equal AES(S-ENC, RND.A then RND.B); the server cryptogram
		// below swaps the halves.
		if (!MessageDigest.isEqual(aes(this.sEnc, concat(this.rndA, rndB)), Arrays.copyOfRange(data, 16, 32))) {
			throw new OSDPMessageException("Client cryptogram from 0x"+ Bytes.toHexString(addr) +" does not match: wrong key");
		}
		this.serverCryptogram = aes(this.sEnc, concat(rndB, this.rndA));
		return new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.SCRYPT, new OSDPData(this.serverCryptogram.clone()));
	}

	/** Checks the initial R-MAC, which completes the handshake. */
	public void validateRmacIPacket(byte addr, OSDPPacket rmacI) throws OSDPMessageException
	{
		if (this.serverCryptogram == null) {
			throw new OSDPMessageException("Unexpected RMAC_I from 0x"+ Bytes.toHexString(addr));
		}
		// The expected R-MAC is the server cryptogram encrypted with S-MAC1 and then S-MAC2;
		// scb[2] must be 0x01 for the reader to accept.
		byte[] expected = aes(this.sMac2, aes(this.sMac1, this.serverCryptogram));
		boolean accepted = rmacI.scb != null && rmacI.scb.length > 2 && rmacI.scb[2] == SESSION_ACCEPTED;
		if (!accepted || !MessageDigest.isEqual(expected, rmacI.data.bytes)) {
			throw new OSDPMessageException("Secure channel with 0x"+ Bytes.toHexString(addr) +" refused: bad initial R-MAC");
		}
		// Seeds the chain: the first command's IV and MAC derive from this value.
		this.rMac = expected;
		this.sessionEstablished = true;
	}

	/**
	 * Checks the MAC of a reply. {@code bytesForMac} is the frame without its CRC or checksum, so
	 * it ends in the 4 MAC bytes; any mark bytes before the SOM are left out.
	 */
	public boolean validateIncomingMac(OSDPPacket packet, byte[] bytesForMac)
	{
		// Only reply types SCS_16 and SCS_18 carry a MAC; any other case returns false and leaves
		// rMac as it was.
		if (!this.sessionEstablished || packet.scb == null
			|| (packet.scb[1] != OSDPPacket.SCS_16 && packet.scb[1] != OSDPPacket.SCS_18)) {
			return false;
		}
		int start = 0;
		while (start < bytesForMac.length && bytesForMac[start] != OSDPPacket.SOM) {
			start++;
		}
		int macStart = bytesForMac.length - OSDPPacket.MAC_LENGTH;
		// Mark bytes skipped above stay out. The MAC spans SOM up to the MAC bytes and is chained
		// on the last C-MAC, and rMac changes only on a match.
		byte[] mac = mac(Arrays.copyOfRange(bytesForMac, start, macStart), this.cMac);
		if (!MessageDigest.isEqual(Arrays.copyOf(mac, OSDPPacket.MAC_LENGTH), Arrays.copyOfRange(bytesForMac, macStart, bytesForMac.length))) {
			return false;
		}
		this.rMac = mac;
		return true;
	}

	/** The MAC of an outgoing command (the frame from SOM up to the MAC), chained on the last R-MAC. */
	byte[] computeOutgoingMac(byte[] frame)
	{
		// Keeps the whole 16-byte block, since the next chain step needs all of it, though only 4
		// bytes are sent.
		this.cMac = mac(frame, this.rMac);
		return Arrays.copyOf(this.cMac, OSDPPacket.MAC_LENGTH);
	}

	/** Encrypts command data: AES-CBC with S-ENC, IV the inverse of the last R-MAC, padded with 0x80 00… */
	byte[] encryptData(byte[] plain)
	{
		// Padding is always added, so 3 bytes pad to 16 and 16 bytes pad to 32.
		byte[] padded = Arrays.copyOf(plain, (plain.length / 16 + 1) * 16);
		padded[plain.length] = (byte)0x80;
		return cbc(Cipher.ENCRYPT_MODE, this.sEnc, invert(this.rMac), padded);
	}

	/** Decrypts reply data: AES-CBC with S-ENC, IV the inverse of the last C-MAC; removes the padding. */
	byte[] decryptData(byte[] encrypted) throws OSDPMessageException
	{
		if (!this.sessionEstablished || encrypted.length % 16 != 0) {
			throw new OSDPMessageException("Cannot decrypt "+ encrypted.length +" bytes");
		}
		byte[] padded = cbc(Cipher.DECRYPT_MODE, this.sEnc, invert(this.cMac), encrypted);
		// Padding is removed by dropping trailing zeros and then the 0x80: AA BB 80 00… yields AA
		// BB.
		int end = padded.length - 1;
		while (end > 0 && padded[end] == 0) {
			end--;
		}
		if (padded[end] != (byte)0x80) {
			throw new OSDPMessageException("Bad padding in decrypted data");
		}
		return Arrays.copyOf(padded, end);
	}

	private byte[] sessionKeyInput(int type)
	{
		byte[] input = new byte[16];
		input[0] = 0x01;
		input[1] = (byte)type;
		System.arraycopy(this.rndA, 0, input, 2, 6);
		return input;
	}

	/**
	 * AES-CBC over the message padded with 0x80 00… to whole blocks (no padding when it already
	 * fills them): all blocks but the last with S-MAC1, the last with S-MAC2. Returns the last
	 * block; its first 4 bytes are sent.
	 */
	private byte[] mac(byte[] message, byte[] iv)
	{
		// 20 bytes pad to 32 with 0x80 at index 20; 32 bytes get no padding.
		int length = (message.length + 15) / 16 * 16;
		byte[] padded = Arrays.copyOf(message, length);
		if (length > message.length) {
			padded[message.length] = (byte)0x80;
		}
		byte[] chain = iv;
		// With several blocks, the head runs under S-MAC1 and its last ciphertext block is the IV
		// for the final block under S-MAC2.
		if (length > 16) {
			byte[] head = cbc(Cipher.ENCRYPT_MODE, this.sMac1, iv, Arrays.copyOf(padded, length - 16));
			chain = Arrays.copyOfRange(head, head.length - 16, head.length);
		}
		return cbc(Cipher.ENCRYPT_MODE, this.sMac2, chain, Arrays.copyOfRange(padded, length - 16, length));
	}

	private static byte[] aes(byte[] key, byte[] block)
	{
		try {
			// Encrypts one 16-byte block without padding; GeneralSecurityException becomes an
			// unchecked IllegalStateException.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data)
	{
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] invert(byte[] bytes)
	{
		byte[] inverted = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Complements each byte, e.g. 0x0F to 0xF0; this turns a MAC into an IV.
			inverted[i] = (byte)~bytes[i];
		}
		return inverted;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
