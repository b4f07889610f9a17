/*
 * Stand-in for an OSDP card reader (a PD), because no reader device can be had here; it is not
 * part of the product. Tests and the README example run OSDPAcuThread against it over loopback
 * TCP. It answers CAP, ID, LSTAT and POLL for its own addresses and stays silent for others; a
 * card read given to cardRead() (or --card) is the RAW reply to the next POLL. Started with
 * secure channel support, it completes the AES-128 handshake (default key SCBK-D, or the base key
 * derived from a master key), checks each command's MAC, and answers KEYSET with ACK.
 *
 * Run: java osdp.OsdpReaderStandIn PORT ADDR... [--secure] [--master-key HEX32] [--card HEX]
 */
package osdp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OsdpReaderStandIn implements Closeable
{
	private static final byte[] SCBK_D = HexFormat.of().parseHex("303132333435363738393A3B3C3D3E3F");
	private static final int ACK = 0x40, NAK = 0x41;

	private static class Reader
	{
		byte[] cUID;
		byte[] scbk;
		boolean session;
		byte[] rndA, rndB, sEnc, sMac1, sMac2, cMac, rMac;
		final Queue<byte[]> cards = new ConcurrentLinkedQueue<>();
	}

	private final ServerSocket server;
	private final boolean secureChannel;
	private final Map<Byte, Reader> readers = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile Socket client;

	/** The command codes received for this reader's addresses, in order. */
	public final List<Integer> commands = new CopyOnWriteArrayList<>();

	/** Listens on 127.0.0.1:port (0 picks a free port); masterKey (32 hex digits) may be null. */
	public OsdpReaderStandIn(int port, boolean secureChannel, String masterKey, int... addrs) throws IOException
	{
		this.secureChannel = secureChannel;
		for (int addr : addrs) {
			Reader reader = new Reader();
			reader.cUID = new byte[] { 0x0a, 0x0b, 0x0c, 0x01, (byte)addr, 0x00, 0x00, 0x00 };
			if (masterKey != null) {
				byte[] diversifier = new byte[16];
				for (int i = 0; i < 8; i++) {
					diversifier[i] = reader.cUID[i];
					diversifier[i + 8] = (byte)~reader.cUID[i];
				}
				reader.scbk = aes(HexFormat.of().parseHex(masterKey), diversifier);
			}
			this.readers.put((byte)addr, reader);
		}
		this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "osdp-reader-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return this.server.getLocalPort();
	}

	/** The next POLL to addr gets a RAW reply with these card bits. */
	public void cardRead(int addr, byte[] card)
	{
		this.readers.get((byte)addr).cards.add(card);
	}

	@Override
	public void close() throws IOException
	{
		this.server.close();
		Socket socket = this.client;
		if (socket != null) {
			socket.close();
		}
	}

	// one ACU connection at a time
	private void serve()
	{
		while (!this.server.isClosed()) {
			try (Socket socket = this.server.accept()) {
				this.client = socket;
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				for (byte[] frame; (frame = readFrame(in)) != null; ) {
					// Each frame is handled anew even when it repeats the previous sequence
					// number, so a resent POLL takes the next queued card. A real PD resends its
					// last reply for a repeated sequence number instead.
					byte[] reply = answer(frame);
					if (reply != null) {
						out.write(reply);
						out.flush();
					}
				}
			}
			catch (IOException e) {
				// connection or server closed
			}
		}
	}

	// skips mark bytes and anything else up to the SOM; null at the end of the stream
	private static byte[] readFrame(InputStream in) throws IOException
	{
		int b;
		while ((b = in.read()) != 0x53) {
			if (b < 0) {
				return null;
			}
		}
		byte[] head = in.readNBytes(4);
		int length = head.length < 4 ? 0 : (head[1] & 0xff) | (head[2] & 0xff) << 8;
		if (length < 7) {
			return null;
		}
		byte[] frame = new byte[length];
		frame[0] = 0x53;
		System.arraycopy(head, 0, frame, 1, 4);
		return in.readNBytes(frame, 5, length - 5) == length - 5 ? frame : null;
	}

	private byte[] answer(byte[] frame)
	{
		// A command to the broadcast address 0x7F gets no answer unless 0x7F was given as one of
		// the addresses, whereas a real PD answers it.
		Reader r = this.readers.get(frame[1]);
		if (r == null) {
			return null;
		}
		int ctrl = frame[4];
		boolean crc = (ctrl & 0x04) != 0;
		int end = frame.length - (crc ? 2 : 1);
		if (crc ? crc16(frame, end) != ((frame[end] & 0xff) | (frame[end + 1] & 0xff) << 8) : checksum(frame, end) != frame[end]) {
			return null; // a corrupt frame gets no answer
		}
		int i = 5, scbType = 0, scbData = 0;
		if ((ctrl & 0x08) != 0) {
			scbType = frame[6];
			scbData = frame[5] > 2 ? frame[7] & 0xff : 0;
			i += frame[5];
		}
		int code = frame[i++] & 0xff;
		this.commands.add(code);
		if ((ctrl & 0x03) == 0) {
			r.session = false;
		}
		boolean secured = r.session && (scbType == 0x15 || scbType == 0x17);
		byte[] data = Arrays.copyOfRange(frame, i, secured ? end - 4 : end);
		if (secured) {
			byte[] mac = mac(r, Arrays.copyOf(frame, end - 4), r.rMac);
			if (!Arrays.equals(mac, 0, 4, frame, end - 4, end)) {
				r.session = false;
				return reply(frame, r, false, NAK, null, new byte[] { 0x06 });
			}
			r.cMac = mac;
			if (scbType == 0x17) {
				data = unpad(cbc(Cipher.DECRYPT_MODE, r.sEnc, invert(r.rMac), data));
			}
		}

		switch (code) {
			case 0x60: // POLL
				byte[] card = r.cards.poll();
				if (card == null) {
					return reply(frame, r, secured, ACK, null, new byte[0]);
				}
				byte[] raw = new byte[4 + card.length];
				raw[2] = (byte)(card.length * 8); // reader 0, format 0 (raw bits), bit count LSB first
				raw[3] = (byte)(card.length * 8 >> 8);
				System.arraycopy(card, 0, raw, 4, card.length);
				return reply(frame, r, secured, 0x50, null, raw);
			case 0x61: // ID -> PDID: vendor, model, version, serial, firmware
				// The identity is fixed. Only the first serial byte varies, and it is taken from
				// the address, so readers on one connection differ.
				return reply(frame, r, secured, 0x45, null, new byte[] { 0x0a, 0x0b, 0x0c, 0x01, 0x01, frame[1], 0, 0, 0, 1, 0, 0 });
			case 0x62: // CAP -> PDCAP: CRC supported; communication security (AES-128, SCBK-D)
				int sc = this.secureChannel ? 1 : 0;
				// Only the check-character and communication-security entries are reported. A real
				// PD lists each function it has, such as its LEDs, outputs and readers.
				return reply(frame, r, secured, 0x46, null, new byte[] { 8, 1, 0, 9, (byte)sc, (byte)sc });
			case 0x64: // LSTAT -> LSTATR: no tamper, power normal
				return reply(frame, r, secured, 0x48, null, new byte[] { 0, 0 });
			case 0x76: // CHLNG -> CCRYPT
				byte[] scbk = scbData == 0 ? SCBK_D : r.scbk;
				if (!this.secureChannel || scbType != 0x11 || scbk == null || data.length != 8) {
					return reply(frame, r, secured, NAK, null, new byte[] { 0x05 });
				}
				r.session = false;
				r.rndA = data;
				r.rndB = new byte[8];
				this.random.nextBytes(r.rndB);
				r.sEnc = aes(scbk, sessionKeyInput(0x82, r.rndA));
				r.sMac1 = aes(scbk, sessionKeyInput(0x01, r.rndA));
				r.sMac2 = aes(scbk, sessionKeyInput(0x02, r.rndA));
				byte[] ccrypt = concat(concat(r.cUID, r.rndB), aes(r.sEnc, concat(r.rndA, r.rndB)));
				return reply(frame, r, false, 0x76, new byte[] { 3, 0x12, (byte)scbData }, ccrypt);
			case 0x77: // SCRYPT -> RMAC_I
				if (r.sEnc == null || scbType != 0x13 || !Arrays.equals(data, aes(r.sEnc, concat(r.rndB, r.rndA)))) {
					return reply(frame, r, false, NAK, null, new byte[] { 0x06 });
				}
				r.rMac = aes(r.sMac2, aes(r.sMac1, data));
				r.session = true;
				return reply(frame, r, false, 0x78, new byte[] { 3, 0x14, 0x01 }, r.rMac);
			case 0x75: // KEYSET: the new base key is used from the next session
				if (!secured || data.length != 18 || data[0] != 1 || data[1] != 16) {
					return reply(frame, r, secured, NAK, null, new byte[] { 0x06 });
				}
				r.scbk = Arrays.copyOfRange(data, 2, 18);
				return reply(frame, r, true, ACK, null, new byte[0]);
			default:
				// Every command not handled above, such as LED, buzzer or output control, gets NAK
				// with error 3 and is not carried out.
				return reply(frame, r, secured, NAK, null, new byte[] { 0x03 });
		}
	}

	// same sequence number and check type as the command; within a session, encrypted data and a MAC
	private byte[] reply(byte[] command, Reader r, boolean secured, int code, byte[] scb, byte[] data)
	{
		boolean crc = (command[4] & 0x04) != 0;
		if (secured) {
			scb = new byte[] { 2, (byte)(data.length > 0 ? 0x18 : 0x16) };
			if (data.length > 0) {
				byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
				padded[data.length] = (byte)0x80;
				data = cbc(Cipher.ENCRYPT_MODE, r.sEnc, invert(r.cMac), padded);
			}
		}
		int scbLength = scb == null ? 0 : scb.length;
		int length = 6 + scbLength + data.length + (secured ? 4 : 0) + (crc ? 2 : 1);
		byte[] frame = new byte[length];
		frame[0] = 0x53;
		frame[1] = (byte)(command[1] | 0x80);
		frame[2] = (byte)length;
		frame[3] = (byte)(length >> 8);
		frame[4] = (byte)((command[4] & 0x03) | (crc ? 0x04 : 0) | (scbLength > 0 ? 0x08 : 0));
		if (scb != null) {
			System.arraycopy(scb, 0, frame, 5, scbLength);
		}
		frame[5 + scbLength] = (byte)code;
		System.arraycopy(data, 0, frame, 6 + scbLength, data.length);
		int end = 6 + scbLength + data.length;
		if (secured) {
			r.rMac = mac(r, Arrays.copyOf(frame, end), r.cMac);
			System.arraycopy(r.rMac, 0, frame, end, 4);
			end += 4;
		}
		if (crc) {
			int check = crc16(frame, end);
			frame[end] = (byte)check;
			frame[end + 1] = (byte)(check >> 8);
		}
		else {
			frame[end] = checksum(frame, end);
		}
		return frame;
	}

	// CRC-16/AUG-CCITT
	private static int crc16(byte[] buf, int length)
	{
		int crc = 0x1d0f;
		for (int i = 0; i < length; i++) {
			crc ^= (buf[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}

	private static byte checksum(byte[] buf, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += buf[i];
		}
		return (byte)-sum;
	}

	private static byte[] sessionKeyInput(int type, byte[] rndA)
	{
		byte[] input = new byte[16];
		input[0] = 0x01;
		input[1] = (byte)type;
		System.arraycopy(rndA, 0, input, 2, 6);
		return input;
	}

	// padded with 0x80 00… unless whole blocks; S-MAC1 CBC up to the last block, S-MAC2 for it
	private static byte[] mac(Reader r, byte[] message, byte[] iv)
	{
		int length = (message.length + 15) / 16 * 16;
		byte[] padded = Arrays.copyOf(message, length);
		if (length > message.length) {
			padded[message.length] = (byte)0x80;
		}
		if (length > 16) {
			byte[] head = cbc(Cipher.ENCRYPT_MODE, r.sMac1, iv, Arrays.copyOf(padded, length - 16));
			iv = Arrays.copyOfRange(head, head.length - 16, head.length);
		}
		return cbc(Cipher.ENCRYPT_MODE, r.sMac2, iv, Arrays.copyOfRange(padded, length - 16, length));
	}

	private static byte[] unpad(byte[] padded)
	{
		int end = padded.length - 1;
		while (end > 0 && padded[end] == 0) {
			end--;
		}
		return Arrays.copyOf(padded, end);
	}

	private static byte[] aes(byte[] key, byte[] block)
	{
		return cbc(Cipher.ENCRYPT_MODE, key, new byte[16], block); // one block: CBC with a zero IV is ECB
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

	public static void main(String[] args) throws Exception
	{
		boolean secure = false;
		String masterKey = null;
		byte[] card = null;
		List<Integer> addrs = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
				case "--secure": secure = true; break;
				case "--master-key": masterKey = args[++i]; break;
				case "--card": card = HexFormat.of().parseHex(args[++i]); break;
				default: addrs.add(Integer.decode(args[i]));
			}
		}
		OsdpReaderStandIn reader = new OsdpReaderStandIn(Integer.parseInt(args[0]), secure, masterKey,
			addrs.stream().mapToInt(Integer::intValue).toArray());
		for (int addr : addrs) {
			if (card != null) {
				reader.cardRead(addr, card);
			}
		}
		System.out.println("OSDP reader stand-in on 127.0.0.1:"+ reader.getPort() +" for addresses "+ addrs);
		Thread.currentThread().join();
	}
}
