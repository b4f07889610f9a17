/*
 * Stand-in for the mail and SMS gateways that /json/cred/share sends through, because no real
 * gateway can be had here; it is not part of the product. It listens on loopback: a minimal SMTP
 * receiver (HELO/EHLO, MAIL, RCPT, DATA, QUIT) and an HTTP SMS receiver (POST to /sms with the form
 * fields "to" and "text"). It keeps what it receives and prints it.
 *
 * Run: java messaging.MessageGatewayStandIn SMTP_PORT SMS_PORT
 * and point the daemon's <messagingConfig smtpHost="127.0.0.1" smtpPort="SMTP_PORT"
 * smsGatewayUrl="http://127.0.0.1:SMS_PORT/sms"/> at it.
 */
package messaging;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageGatewayStandIn implements Closeable
{
	/** Each mail received, its envelope recipients then its content. */
	public final List<String> mails = new CopyOnWriteArrayList<>();
	/** Each SMS received, as "to: text". */
	public final List<String> sms = new CopyOnWriteArrayList<>();

	private final ServerSocket smtp;
	private final HttpServer http;

	public MessageGatewayStandIn(int smtpPort, int smsPort) throws IOException
	{
		smtp = new ServerSocket(smtpPort, 5, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), smsPort), 5);
		http.createContext("/sms", exchange -> {
			String to = "", text = "";
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				final String[] kv = pair.split("=", 2);
				final String v = (kv.length < 2) ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				to = kv[0].equals("to") ? v : to;
				text = kv[0].equals("text") ? v : text;
			}
			received(sms, to + ": " + text);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		final Thread t = new Thread(this::acceptSmtp, "smtp stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getSmtpPort()
	{
		return smtp.getLocalPort();
	}

	public int getSmsPort()
	{
		return http.getAddress().getPort();
	}

	private static void received(List<String> list, String message)
	{
		list.add(message);
		System.out.println("stand-in received: " + message);
	}

	private void acceptSmtp()
	{
		while (!smtp.isClosed()) {
			try (Socket s = smtp.accept()) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				final OutputStream out = s.getOutputStream();
				final StringBuilder mail = new StringBuilder();
				reply(out, "220 stand-in");
				for (String line; (line = in.readLine()) != null;) {
					final String command = line.toUpperCase();
					if (command.startsWith("DATA")) {
						reply(out, "354 go on");
						// Lines are kept exactly as sent. The leading dot that SMTP dot-stuffing
						// adds is not removed, so a line the client sent as ".." is stored with
						// both dots.
						for (String data; ((data = in.readLine()) != null) && !data.equals(".");) {
							mail.append(data).append('\n');
						}
						received(mails, mail.toString());
						mail.setLength(0);
						reply(out, "250 ok");
					} else if (command.startsWith("QUIT")) {
						reply(out, "221 bye");
						break;
					} else {
						// Every command other than DATA and QUIT gets 250 ok, including unknown
						// commands and RCPT before MAIL. A real SMTP server rejects commands that
						// are unknown or out of order.
						if (command.startsWith("RCPT TO:")) {
							mail.append(line.substring(8).trim()).append('\n');
						}
						reply(out, "250 ok");
					}
				}
			} catch (IOException e) {
				// The next connection is served; a closed socket ends the loop.
			}
		}
	}

	private static void reply(OutputStream out, String line) throws IOException
	{
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		smtp.close();
		http.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		new MessageGatewayStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("mail (SMTP) on 127.0.0.1:" + args[0] + ", SMS on http://127.0.0.1:" + args[1] + "/sms");
	}
}
