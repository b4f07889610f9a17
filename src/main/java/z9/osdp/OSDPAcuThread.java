/*
 * Runs one thread as the OSDP control-panel side of a serial-style link, polling each configured
 * reader address in turn and waiting for one reply per command. Other threads hand it commands
 * through a bounded queue for each address. Queued commands go out first, and when the queue is
 * empty the thread sends either a capabilities request (offline) or a poll (online). Replies drive
 * a bring-up sequence of capabilities, then ID, then secure-channel challenge and crypt exchange
 * where set up, then local status, with each next step put at the front of the queue. Results,
 * timeouts, errors and key-transfer outcomes go to the observer.
 */
package z9.osdp;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.osdp.data.command.KeySetData;
import z9.osdp.data.command.RequestCode;
import z9.util.Bytes;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
public class OSDPAcuThread extends Thread 
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(OSDPAcuThread.class, "z9.osdp", "OSDPAcuThread");
	
	/**
	 * Count of 0xff bytes written ahead of every encoded packet.
	 */
	private static final int STABILIZE_LINE_WITH_FF_TRANSMISSION = 1;
	/**
	 * Largest number of packets that may wait in one reader's queue; adding to a full queue throws
	 * instead of blocking.
	 */
	private static final int PACKET_Q_SIZE = 20;
	
	private final InputStream is;
	private final OutputStream os;
	private final List<Byte> addrs;
	private final OSDPAcuThreadThreadObserver observer;
	/**
	 * Set by terminate(); checked by the polling loops and the queueing methods so new packets are
	 * dropped once shutdown begins.
	 */
	private volatile boolean stopping; // set true to shutdown this thread
	
	private final String logPrefix;
	
	/**
	 * Per-address state. Only outgoingPackets is shared with other threads, under its own lock;
	 * the other fields are read and written by the constructor and the polling thread.
	 */
	private static class ReaderState
	{
		public boolean online;
		public String logPrefix;
		/**
		 * Sequence number for the next command; run() cycles it 1, 2, 3, 1 and sets it back to 0
		 * while the reader is offline.
		 */
		byte sqn = 0;
		public OSDPSecurityAndControl security;
		public boolean secureChannel;
		public String masterKey;
		
		@GuardedBy("outgoingPackets") public List<OSDPPacket> outgoingPackets = new ArrayList<OSDPPacket>();
	}
	
	// a null masterKey selects SCBKD, otherwise SCBK with the given master key
	private static OSDPSecurityAndControl buildSecurity(boolean secureChannel, String masterKey)
	{
		// A null result means every packet to this reader is encoded in plain form.
		if (!secureChannel) {
			return null;
		}
		OSDPSecurityAndControl security = new OSDPSecurityAndControl();
		security.channelType = masterKey != null ? OSDPSecurityAndControl.OSDPChannelType.SecureChannelSCBK : OSDPSecurityAndControl.OSDPChannelType.SecureChannelSCBKD;
		if (masterKey != null) {
			security.setMasterKey(masterKey);
		}
		return security;
	}
	
	
	private void markOffline(ReaderState readerState)
	{
		// Clearing online makes the next idle turn send CAP with sequence 0, which restarts the
		// bring-up sequence.
		readerState.online = false;
		if (readerState.secureChannel) {
			// rebuild SC crypto (new keys vs key in use prior to reboot of PD)
			readerState.security = buildSecurity(true/*secureChannel*/, readerState.masterKey);
		}
	}
	
	// no secure channel
	public OSDPAcuThread(ThreadGroup threadGroup, String name,
						 InputStream is, OutputStream os, List<Byte> addrs,
						 OSDPAcuThreadThreadObserver observer)
	{
		this(threadGroup, name, is, os, addrs, observer, false /*secureChannel*/, null /*masterKey*/);
	}
	
	// secureChannel enables the secure channel;
	//	  masterKey non-null means SCBK, null means SCBKD
	public OSDPAcuThread(ThreadGroup threadGroup,
						 String name,
						 InputStream is,
						 OutputStream os,
						 List<Byte> addrs,
						 OSDPAcuThreadThreadObserver observer,
						 boolean secureChannel,
						 String masterKey)
	{
		super(threadGroup, name);
		this.is = is;
		this.os = os;
		this.addrs = addrs;
		this.observer = observer;
		this.logPrefix = String.format("[%s] ", name);
		
		// Builds one state and one security object per address. A repeated address replaces its
		// map entry but is still polled once per listing in addrs.
		for (byte addr : addrs) {
			ReaderState readerState = new ReaderState();
			readerState.logPrefix = logPrefix +"[0x"+ Bytes.toHexString(addr) +"] ";
			readerState.secureChannel = secureChannel;
			readerState.masterKey = masterKey;
			readerState.security = buildSecurity(secureChannel, masterKey);
			readerStates.put(addr, readerState);
		}
	}
	
	public void queueOutgoingPacket(@NonNull OSDPPacket packet) throws QueueOverflowOSDPMessageException
	{
		// Packets offered after terminate() are dropped silently, with no exception.
		if (this.stopping) {
			return;
		}
		
		ReaderState readerState = this.readerStates.get(packet.addr);
		if (readerState == null) {
			throw new IllegalArgumentException("addr 0x"+ Bytes.toHexString(packet.addr));
		}

		synchronized (readerState.outgoingPackets) {
			// Throws when 20 packets are already waiting, e.g. a 21st command before the thread
			// has sent any.
			if (readerState.outgoingPackets.size() >= PACKET_Q_SIZE) {
				throw new QueueOverflowOSDPMessageException("Overflow");
			}
			readerState.outgoingPackets.add(packet);
		}
	}
	
	
	/**
	 * Used by run() to insert the next bring-up step ahead of any caller packets so it goes out on
	 * this reader's next turn; it shares the 20-packet limit and can overflow too.
	 */
	private void frontQueueOutgoingPacket(@NonNull OSDPPacket packet)
		throws QueueOverflowOSDPMessageException
	{
		if (this.stopping) {
			return;
		}
		
		ReaderState readerState = this.readerStates.get(packet.addr);
		if (readerState == null) {
			throw new IllegalArgumentException("addr 0x"+ Bytes.toHexString(packet.addr));
		}

		synchronized (readerState.outgoingPackets) {
			if (readerState.outgoingPackets.size() >= PACKET_Q_SIZE) {
				throw new QueueOverflowOSDPMessageException("Overflow");
			}
			readerState.outgoingPackets.add(0, packet);
		}
	}

	private void reportKeyTransfer(byte addr, OSDPPacket packet, boolean success)
	{
		// Only KEYSET packets produce a report; a missing identifier, or data that isn't
		// KeySetData, is reported as an empty string.
		if (this.observer != null && packet != null && packet.commandCode == CommandCode.KEYSET) {
			String keyIdentifier = packet.data instanceof KeySetData 
			    			 			? ((KeySetData)packet.data).keyIdentifier
			    			 			: "";
			this.observer.onKeyTransfer(addr, success, keyIdentifier == null ? "" : keyIdentifier);
		}
	}
	
	public void terminate()
	{
		// Closing the streams unblocks a pending read, which throws and ends run() through its
		// outer catch.
		this.stopping = true;
		
		try { this.os.close(); }
		catch (Exception e) { logger.warn(e, e); }
		
		try { this.is.close(); }
		catch (Exception e) { logger.warn(e, e); }
	}

	private Map<Byte, ReaderState> readerStates = new HashMap<>();
	
	@Override
	public void run()
	{
		logger.info(this.logPrefix +"run, polling "+  this.addrs.size() +" interfaces");
		
		// Holds the reply being gathered byte by byte; index is its fill level and c the last
		// value read.
		byte[] buffer = new byte[0xffff];
		int index = 0;
		int c = 0;
		
		try
		{
			while (!this.stopping)
			{
				for (byte addr : this.addrs)
				{
					// short delay between packet exchanges
					Thread.sleep(10);

					ReaderState readerState = this.readerStates.get(addr);
					String logPrefix = readerState.logPrefix;

					// we detect when a KEYSET write fails because either:
					//   1. reader doesn't support secure channel
					//   2. reader doesn't respond to the KEYSET command
					OSDPPacket keySetInFlight = null;
					
					try
					{
						OSDPPacket outPacket;
						
						// check for pending packets
						synchronized (readerState.outgoingPackets) {
							// Queued packets take priority over the default POLL/CAP; the queued
							// packet gets this reader's current sequence number just before
							// sending.
							if (!readerState.outgoingPackets.isEmpty()) {
								outPacket = readerState.outgoingPackets.remove(0);
								outPacket.ctrl.sqn = readerState.sqn;
							} else {
								if (!readerState.online) {
									// reset sequence number while offline and request the reader capabilities
									readerState.sqn = 0;
									outPacket = new OSDPPacket(addr, new OSDPPacket.Control(readerState.sqn), CommandCode.CAP, new RequestCode());
								} 
								else {
									// default packet to POLL
									outPacket = new OSDPPacket(addr, new OSDPPacket.Control(readerState.sqn), CommandCode.POLL);
								}
							}
						}
						
						// Check for secure channel support for a KEYSET packet
						if (outPacket.commandCode == CommandCode.KEYSET)
						{
							// An unsupported KEYSET packet is reported as a failed key transfer
							//	and not sent
							if (readerState.security == null || !readerState.security.doesReaderSupportSecureChannel())
							{
								logger.warn(logPrefix +"Failing KEYSET without sending: reader does not support secure channel");
								reportKeyTransfer(addr, outPacket, false);
								continue;
							}

							// Incoming ACK will be verified soon, so wait until then before
							//		announcing that a key transfer completed.
							keySetInFlight = outPacket;
						}
						
						// Advances only after the packet is stamped: a CAP sent with 0 leaves 1,
						// and after 3 it goes back to 1, so 0 appears only after an offline reset.
						readerState.sqn++;
						if (readerState.sqn > 3) { readerState.sqn = 1; }
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Three encodings: plain when no secure channel is configured, secured
						// once a session exists, and plain with the SCB attached for the CHLNG and
						// SCRYPT set-up packets.
						if (readerState.security == null)
						{
							// No secure channel configured
							outPacket.encode(baos);
						}
						else
						{
							// SC session has been established, so encrypt and mac the payloads and set SCB bit accordingly
							if (readerState.security.isSecureChannelSessionEstablished())
							{
								outPacket.encode(baos, readerState.security);
							}
							// SC session has not been established, send plain packet
							else if (!(outPacket.commandCode == CommandCode.CHLNG || outPacket.commandCode == CommandCode.SCRYPT))
							{
								outPacket.encode(baos);
							}
							else
							{
								// OSDP Secure Channel initiation packets need the SCB attached before writing
								readerState.security.setPacketSecurityAndControl(outPacket);
								outPacket.encode(baos);
							}
						}

						byte[] outputBytes = baos.toByteArray();

						// POLL and CAP repeat on every idle turn, so they are logged only at trace
						// level.
						if (outPacket.commandCode == CommandCode.POLL ||
							outPacket.commandCode == CommandCode.CAP)
						{
							if (logger.isTraceEnabled())
								logger.trace(logPrefix +"Write: "+ Bytes.toHexString(outputBytes) +" - "+ outPacket);
						}
						else
						{
							// TODO: make this debug
							logger.info(logPrefix +"Write: "+ Bytes.toHexString(outputBytes) +" - "+ outPacket);
						}
						
						for (int i=0; i<STABILIZE_LINE_WITH_FF_TRANSMISSION; ++i) {
							this.os.write(0xff);
						}
						
						this.os.write(outputBytes);
						this.os.flush();
						
						// wait for single reply
						while (!this.stopping && (c = this.is.read()) > -1)
						{
							if (logger.isTraceEnabled())
								logger.trace(logPrefix + Bytes.toHexString((byte)c) +
	    					(c>=0x20 && c<=0x7e ? "(" + (char)c + ")" : ""));
							buffer[index++] = (byte)c;

							try
							{
								OSDPPacket inPacket = new OSDPPacket();
								// Copy of the raw bytes in case the packet is secured and a MAC needs to be calculated
								byte[] rawPacketBytes = Arrays.copyOf(buffer, index);
								if (readerState.security != null)
									inPacket.decode(new BufferWithOffset(buffer, 0, index), true /*isReply*/, readerState.security);
								else
									inPacket.decode(new BufferWithOffset(buffer, 0, index));

								// verify this Reply packet
								byte expectAddr = (byte)(outPacket.addr | (byte)0x80);
								if (inPacket.addr != expectAddr)
								{
									throw new AckNakTimeoutOSDPMessageException("Timeout " +
										"(addr mismatch) for Packet: "+ outPacket +" sqn="+ outPacket.ctrl.sqn +" " +
										"expected addr=0x"+ Bytes.toHexString(expectAddr) +" received "+
										"addr=0x"+ Bytes.toHexString(inPacket.addr));
								}
								if (inPacket.ctrl.sqn != outPacket.ctrl.sqn)
								{
									throw new AckNakTimeoutOSDPMessageException("Timeout " +
										"(sqn mismatch) for Packet: "+ outPacket +" sqn="+ outPacket.ctrl.sqn +" " +
										"expected sqn="+ outPacket.ctrl.sqn +" received "+
										"sqn="+ inPacket.ctrl.sqn);
								}
								
								// POLL replies are not checked against an expected list, and a NAK
								// is let through here so it can be handled below.
								if (outPacket.commandCode != CommandCode.POLL && inPacket.replyCode != ReplyCode.NAK) {
									boolean foundExpectedReplyCode = false;
									for (ReplyCode expectReplyCode : outPacket.commandCode.getExpectReplyCodes()) {
										if (inPacket.replyCode == expectReplyCode) {
											foundExpectedReplyCode = true;
											break;
										}
									}
									if (!foundExpectedReplyCode) {
										throw new AckNakTimeoutOSDPMessageException("Timeout "+
											"(replyCode mismatch) for Packet: "+ outPacket +" sqn="+ outPacket.ctrl.sqn +" "+
											"expected replyCode="+ Arrays.toString(outPacket.commandCode.getExpectReplyCodes()) +" "+
											"received replyCode="+ inPacket.replyCode);
									}
								}

								// validate mac on incoming packet if secure channel session is established
								if (readerState.security != null && readerState.security.isSecureChannelSessionEstablished())
								{
									// replies within an established session must carry the SCB
									if (!inPacket.ctrl.scb)
										throw new OSDPMessageException("Missing SCB in incoming reply for: "+ outPacket);
									// The trailer is 2 bytes with the CRC flag set and 1 byte
									// otherwise; it is cut off before the MAC check.
									int crcLen = inPacket.ctrl.crc ? 2 : 1;
									// Subtract the CRC off the end
									byte[] bytesForMac = Arrays.copyOf(rawPacketBytes, rawPacketBytes.length-crcLen);
									if (!readerState.security.validateIncomingMac(inPacket, bytesForMac))
										throw new OSDPMessageException("Invalid MAC in incoming reply for: "+ outPacket);
								}

								// An ACK confirms a KEYSET only after the address, sequence,
								// reply-code and MAC checks above have passed.
								if (inPacket.replyCode == ReplyCode.ACK) {
									if (keySetInFlight != null) {
										reportKeyTransfer(addr, keySetInFlight, true);
										keySetInFlight = null;
									}
									if (logger.isTraceEnabled()) {
										logger.trace(logPrefix + "Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
									}
								} 
								else if (inPacket.replyCode == ReplyCode.NAK) {
									if (keySetInFlight != null) {
										reportKeyTransfer(addr, keySetInFlight, false);
										keySetInFlight = null;
									}
									logger.warn(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
									throw new NakOSDPMessageException("NAK for: "+ outPacket);
								}
								// Handle reader capabilities response
								else if (inPacket.replyCode == ReplyCode.PDCAP)
								{
									logger.info(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
									
									// check to see if reader supports SC
									if (readerState.security != null)
										readerState.security.checkAndSetReaderCapabilities(addr, inPacket);
									
									// Queue up a request for the PD Id report
									frontQueueOutgoingPacket(new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.ID, new RequestCode()));
								}
								else if (inPacket.replyCode == ReplyCode.PDID)
								{
									logger.info(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);

									// Flag that the reader has come online after sending PdId.
									readerState.online = true;

									// If ACU has security configured and the reader supports SC
									//	initiate session and continue secure channel setup
									if (readerState.security != null && readerState.security.doesReaderSupportSecureChannel() &&
										!readerState.security.isSecureChannelSessionEstablished())
									{
										frontQueueOutgoingPacket(readerState.security.generateCHLNGPacket(addr));
									}
									else
									{
										// Queue up a local status report command
										frontQueueOutgoingPacket(new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.LSTAT));
									}
								}
								else if (inPacket.replyCode == ReplyCode.CCRYPT)
								{
									logger.info(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
																		
									// Answers the reader's cryptogram with SCRYPT; this is only
									// reached when security was set up, since CHLNG is sent only
									// then.
									frontQueueOutgoingPacket(readerState.security.generateSCRYPTPacket(addr, inPacket));
								}
								else if (inPacket.replyCode == ReplyCode.RMAC_I)
								{
									logger.info(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
									
									// After RMAC_I the session is set up and the usual LSTAT
									// follows, as in the plain path.
									readerState.security.validateRmacIPacket(addr, inPacket);
									
									// Queue up a local status report command
									frontQueueOutgoingPacket(new OSDPPacket(addr, new OSDPPacket.Control(), CommandCode.LSTAT));
								}
								else {
									logger.info(logPrefix +"Read: "+ Bytes.toHexString(buffer, 0, index) +" - "+ inPacket);
								}
								
								// Starts a fresh array for the next reply instead of clearing the
								// old one.
								buffer = new byte[0xffff];
								index = 0;
								
								if (this.observer != null) {
									this.observer.onPacket(addr, inPacket);
								}
									
								// One valid reply ends the wait, and polling moves on to the next
								// address.
								break;
								
							}
							catch (UnderflowOSDPMessageException e) {
								 // keep trying to read
							}
							catch (OSDPMessageException e) {
								// A bad packet marks the reader offline and drops the gathered
								// bytes, but the loop keeps reading, so a later good reply, end of
								// stream or timeout still ends the wait.
								markOffline(readerState);
								logger.warn(logPrefix + "Offending packet: " + Bytes.toHexString(buffer, 0, index));
								logger.warn(logPrefix + e, e);
								// throw away buffer
								buffer = new byte[0xffff];
								index = 0;
								if (this.observer != null) {
									this.observer.onPacketException(addr, e);
								}
							}
						}
						
						// -1 means the stream ended without a complete reply; after a successful
						// break, c still holds the last byte read, so this branch is skipped.
						if (c == -1)
						{
							if (keySetInFlight != null) {
								reportKeyTransfer(addr, keySetInFlight, false);
								keySetInFlight = null;
							}
							markOffline(readerState);
							if (this.observer != null)
							{
								// An observer returning true, or the absence of any observer,
								// leaves the address loop so polling starts again from the first
								// address.
								if (this.observer.onReadTimeout(addr)) {
									break; // restart polling from the first address
								}
							}
							else
							{
								logger.info(logPrefix +"Timeout");
								break;
							}
						}
					}
					catch (SocketTimeoutException e) {
						if (keySetInFlight != null) {
							reportKeyTransfer(addr, keySetInFlight, false);
							keySetInFlight = null;
						}
						markOffline(readerState);
						if (this.observer != null)
						{
							if (this.observer.onReadTimeout(addr)) {
								break; // restart polling from the first address
							}
						}
						else
						{
							logger.info(logPrefix +"Timeout:"+ e);
							break;
						}
					}
					catch (OSDPMessageException e) {
						if (keySetInFlight != null) {
							reportKeyTransfer(addr, keySetInFlight, false);
							keySetInFlight = null;
						}
						markOffline(readerState);
						logger.warn(logPrefix + e, e);
						if (this.observer != null) {
							this.observer.onPacketException(addr, e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures during terminate(), such as reads from closed streams, are logged at info
			// level and not passed to the observer.
			if (this.stopping) {
				logger.info(this.logPrefix + "(stopping) " +e, e);
			} else {
				logger.error(this.logPrefix + e, e);
				if (this.observer != null) {
					// 0xff stands in for the address here because the failure is not tied to one
					// reader.
					this.observer.onException((byte)0xff, e);
				}
			}
		}
		finally
		{
			logger.info(this.logPrefix + "Exiting");
		}
	}
	
}
