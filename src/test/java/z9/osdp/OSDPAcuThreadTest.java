/*
 * Runs OSDPAcuThread over a loopback socket against OsdpReaderStandIn and records each observer
 * callback as a string in events. The tests poll that list with await and compare it with expected
 * strings. start opens the socket with a 200 ms read timeout and starts the thread; stop runs
 * after each test, ending and joining the thread and closing the reader. The tests cover bring-up
 * and polling with an absent address, a secure channel with and without a master key carrying a
 * KEYSET, failures without reader support or with a wrong key, and the outgoing queue limit.
 */
package z9.osdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import osdp.OsdpReaderStandIn;
import z9.osdp.data.command.KeySetData;

/** OSDPAcuThread against the stand-in reader on loopback. */
class OSDPAcuThreadTest
{
	private static final String MASTER_KEY = "00CF3BA3E3CC6CC2887CA4115725F521";

	/**
	 * CopyOnWriteArrayList because the ACU thread appends to it while the test thread searches and
	 * streams it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final OSDPAcuThreadThreadObserver observer = new OSDPAcuThreadThreadObserver()
	{
		// RAW replies also record their data so that the card bytes can be matched; other replies
		// record only their code.
		public void onPacket(byte addr, OSDPPacket p) { events.add(addr +" "+ p.replyCode + (p.replyCode == ReplyCode.RAW ? " "+ p.data : "")); }
		public void onPacketException(byte addr, OSDPMessageException e) { events.add(addr +" exception "+ e.getMessage()); }
		public boolean onReadTimeout(byte addr) { events.add(addr +" timeout"); return false; }
		public void onKeyTransfer(byte addr, boolean success, String id) { events.add(addr +" keyset "+ success +" "+ id); }
		public void onException(byte addr, Exception e) { events.add("fatal "+ e); }
	};
	private OsdpReaderStandIn reader;
	private OSDPAcuThread acu;

	private void start(OsdpReaderStandIn reader, boolean secureChannel, String masterKey, Byte... addrs) throws Exception
	{
		this.reader = reader;
		Socket socket = new Socket("127.0.0.1", reader.getPort());
		// The 200 ms timeout bounds each read, so an address that never answers produces timeouts
		// instead of blocking the thread.
		socket.setSoTimeout(200);
		acu = new OSDPAcuThread(null, "acu", socket.getInputStream(), socket.getOutputStream(), List.of(addrs), observer, secureChannel, masterKey);
		acu.start();
	}

	private void await(String event) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms intervals, about five seconds, then fails with the whole
		// event list as the message.
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			Thread.sleep(50);
		}
		assertTrue(events.contains(event), () -> event +" not in "+ events);
	}

	private static OSDPPacket keySet(byte addr)
	{
		// A KEYSET command with key id k2 and a 16-byte key. onKeyTransfer later reports whether
		// it succeeded, along with the id.
		return new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.KEYSET, new KeySetData("k2", new byte[16]));
	}

	private List<String> exceptions()
	{
		return events.stream().filter(e -> e.contains("exception") || e.startsWith("fatal")).toList();
	}

	@AfterEach
	void stop() throws Exception
	{
		// join is limited to two seconds so a stuck thread cannot hang the suite. reader stays
		// null in the queue test, which never opens a socket.
		acu.terminate();
		acu.join(2000);
		if (reader != null) {
			reader.close();
		}
	}

	@Test
	void bringsUpAndPollsTheReaderWhileAnAbsentAddressTimesOut() throws Exception
	{
		// Only address 1 answers. Address 2 is listed first and must time out without stopping the
		// polling.
		start(new OsdpReaderStandIn(0, false, null, 1), false, null, (byte)2, (byte)1);
		await("1 ACK");
		reader.cardRead(1, new byte[] { 0x12, 0x34 });
		await("1 RAW 00 00 10 00 12 34");

		// distinct() collapses the ACKs repeated by continuous polling, leaving the bring-up
		// replies in order, followed by the card data ending 12 34.
		assertEquals(List.of("1 PDCAP", "1 PDID", "1 LSTATR", "1 ACK", "1 RAW 00 00 10 00 12 34"),
			events.stream().filter(e -> e.startsWith("1 ")).distinct().toList());
		// reader.commands holds the command codes in the order the reader received them; the first
		// four are the bring-up sequence.
		assertEquals(List.of(0x62, 0x61, 0x64, 0x60), reader.commands.subList(0, 4));
		// The timeout for address 2 comes before the last ACK from address 1, so a silent address
		// does not stall the other.
		assertTrue(events.indexOf("2 timeout") < events.lastIndexOf("1 ACK"), events::toString);
		assertEquals(List.of(), exceptions());

		acu.terminate();
		acu.join(2000);
		assertFalse(acu.isAlive());
	}

	@ParameterizedTest
	@ValueSource(strings = { "", MASTER_KEY })
	void secureChannelCarriesKeySet(String masterKey) throws Exception
	{
		// ValueSource cannot supply null, so the empty string is mapped to a null key for both
		// sides.
		String key = masterKey.isEmpty() ? null : masterKey;
		start(new OsdpReaderStandIn(0, true, key, 1), true, key, (byte)1);
		await("1 LSTATR");
		acu.queueOutgoingPacket(keySet((byte)1));
		await("1 keyset true k2");
		// the MAC chain holds after the KEYSET, and encrypted reply data decrypts
		reader.cardRead(1, new byte[] { 0x56 });
		await("1 RAW 00 00 08 00 56");

		// Compared with the plain run, two more commands come before the one the plain run sent
		// third. RMAC_I must have been seen on the way.
		assertEquals(List.of(0x62, 0x61, 0x76, 0x77, 0x64), reader.commands.subList(0, 5));
		assertTrue(events.contains("1 RMAC_I"));
		assertEquals(List.of(), exceptions());
	}

	@Test
	void secureChannelFailsWithoutTheReadersSupportOrKey() throws Exception
	{
		// This reader has no secure channel support, so the KEYSET fails and the reader never
		// receives command 0x75.
		start(new OsdpReaderStandIn(0, false, null, 1), true, null, (byte)1);
		await("1 LSTATR");
		acu.queueOutgoingPacket(keySet((byte)1));
		await("1 keyset false k2");
		assertFalse(reader.commands.contains(0x75));
		// Called by hand before the second start because @AfterEach runs only once, after the
		// whole method.
		stop();

		events.clear();
		// Replacing every '0' with '1' gives the ACU a key that differs from the reader's, so the
		// cryptogram check fails and no RMAC_I follows.
		start(new OsdpReaderStandIn(0, true, MASTER_KEY, 1), true, MASTER_KEY.replace('0', '1'), (byte)1);
		await("1 exception Client cryptogram from 0x01 does not match: wrong key");
		assertFalse(events.contains("1 RMAC_I"));
	}

	@Test
	void queueTakesTwentyPacketsForAKnownAddress() throws Exception
	{
		// Uses the constructor without secure channel arguments, over empty streams. The thread is
		// never started, so the queued packets stay queued.
		acu = new OSDPAcuThread(null, "acu", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), List.of((byte)1), observer);
		for (int i = 0; i < 20; i++) {
			acu.queueOutgoingPacket(new OSDPPacket((byte)1, new OSDPPacket.Control(), CommandCode.LSTAT));
		}
		// The 21st packet for address 1 overflows the queue. An address not in the list is refused
		// with IllegalArgumentException before any limit applies.
		assertThrows(QueueOverflowOSDPMessageException.class, () -> acu.queueOutgoingPacket(keySet((byte)1)));
		assertThrows(IllegalArgumentException.class, () -> acu.queueOutgoingPacket(keySet((byte)9)));
	}
}
