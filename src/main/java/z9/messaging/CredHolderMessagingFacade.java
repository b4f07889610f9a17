/*
 * Builds one plain-text message from a cred's details and sends it over up to two channels, mail
 * then SMS. shareCred decides the recipients and which gateways are configured, then calls
 * sendMail and sendSms, which read host, port, sender and gateway URL from the shared
 * MessagingConfig on each call. A CredHolderMessagingResult records each recipient that was
 * reached. Every failure, from a missing holder to a refused gateway, surfaces as
 * CredHolderMessagingException.
 */
package z9.messaging;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.brand.RebrandingPackageMgr;
import z9.config.MessagingConfig;
import z9.config.Z9DaemonConfig;
import z9.db.DbFacade;
import z9.om.AppClient;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Messages to cred holders, sent through the gateways of the daemon's MessagingConfig: mail by
 * SMTP, SMS by the SMS gateway's HTTP interface.
 */
public class CredHolderMessagingFacade {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(CredHolderMessagingFacade.class, "z9.messaging", "CredHolderMessagingFacade");

	private final MessagingConfig config;
	private final RebrandingPackageMgr rebrandingPackageMgr;

	public CredHolderMessagingFacade(Z9DaemonConfig daemonConfig, RebrandingPackageMgr rebrandingPackageMgr) {
		this.config = daemonConfig.getMessagingConfig();
		this.rebrandingPackageMgr = rebrandingPackageMgr;
	}

	/**
	 * Sends the cred's details (name, card number, username, and the app client to use it with,
	 * if given) to its holder: by mail to mailTo, else the holder's address, and by SMS to smsTo,
	 * else the holder's mobile phone, through each gateway configured.
	 */
	public CredHolderMessagingResult shareCred(Cred cred, @CheckForNull String mailTo, @CheckForNull String smsTo, DbFacade dbFacade, @CheckForNull Integer appClientUnid,
			Session session) throws CredHolderMessagingException {
		final CredHolder holder = cred.getCredHolder();
		// The holder is required because the default recipients come from it and the failure
		// message below names it.
		if (holder == null) {
			throw new CredHolderMessagingException("The cred has no holder");
		}
		// The text is built once and sent unchanged over both channels; it starts with the
		// rebranded product name.
		final StringBuilder text = new StringBuilder(rebrandingPackageMgr.getProductName()).append(": your credential \"").append(cred.getName()).append('"');
		// The number and username are appended only when set, so a cred without a card number
		// yields just the name part.
		if (cred.getCardPin().getCredNum() != null) {
			text.append(", number ").append(cred.getCardPin().getCredNum());
		}
		if (cred.getUsername() != null) {
			text.append(", username ").append(cred.getUsername());
		}
		if (appClientUnid != null) {
			// session.get returns null for an unknown unid; an enabled flag of null is not
			// Boolean.FALSE, so such a client counts as enabled.
			final AppClient appClient = session.get(AppClient.class, appClientUnid);
			if ((appClient == null) || Boolean.FALSE.equals(appClient.getEnabled())) {
				throw new CredHolderMessagingException("No enabled AppClient " + appClientUnid);
			}
			text.append(", for ").append(appClient.getName());
		}
		// A non-null argument replaces the holder's value even when it is blank, so a blank mailTo
		// or smsTo does not fall back to the holder and that channel is then skipped.
		final String address = (mailTo != null) ? mailTo : holder.getEmail();
		final String number = (smsTo != null) ? smsTo : holder.getMobilePhone();
		final CredHolderMessagingResult result = new CredHolderMessagingResult();
		// A channel is used only when it has both a recipient and a configured gateway. Mail goes
		// first, and a send failure throws at once, so after a mail failure SMS is never tried and
		// the result is lost.
		if (!NullSafe.isNullOrBlank(address) && !NullSafe.isNullOrBlank(config.getSmtpHost())) {
			sendMail(address, "Your credential", text.toString());
			result.mailSentTo.add(address);
		}
		if (!NullSafe.isNullOrBlank(number) && !NullSafe.isNullOrBlank(config.getSmsGatewayUrl())) {
			sendSms(number, text.toString());
			result.smsSentTo.add(number);
		}
		// For example, a holder with a mail address but no SMTP host and no mobile phone gets
		// nothing, and the call fails instead of returning an empty result.
		if (result.mailSentTo.isEmpty() && result.smsSentTo.isEmpty()) {
			throw new CredHolderMessagingException("No mail address or mobile phone of " + Logging.toRefString(holder) + " that a configured gateway reaches");
		}
		logger.info(Logging.logPrefix(cred) + "shareCred: mail to " + result.mailSentTo + ", SMS to " + result.smsSentTo);
		return result;
	}

	/**
	 * Sends one text message to the address list in to, over the configured SMTP host.
	 */
	private void sendMail(String to, String subject, String text) throws CredHolderMessagingException {
		final Properties properties = new Properties();
		properties.put("mail.smtp.host", config.getSmtpHost());
		// Falls back to port 25 when no port is configured.
		properties.put("mail.smtp.port", String.valueOf((config.getSmtpPort() != null) ? config.getSmtpPort() : 25));
		try {
			// A fresh jakarta.mail Session is built from these two properties for every message.
			final MimeMessage message = new MimeMessage(jakarta.mail.Session.getInstance(properties));
			// Falls back to a fixed local sender when no MailFrom is configured.
			message.setFrom(new InternetAddress((config.getMailFrom() != null) ? config.getMailFrom() : "noreply@localhost"));
			// InternetAddress.parse accepts a comma-separated list, so one argument can name
			// several recipients. A malformed address raises an AddressException, a
			// MessagingException wrapped below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setText(text, "UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			throw new CredHolderMessagingException("Cannot send mail to " + to + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Posts the number and text as a form to the configured SMS gateway URL and fails unless the
	 * answer is a 2xx status.
	 */
	private void sendSms(String to, String text) throws CredHolderMessagingException {
		// URL-encoding turns spaces into "+" and escapes "&" and "=", so the message text cannot
		// break the form into extra fields.
		final String form = "to=" + URLEncoder.encode(to, StandardCharsets.UTF_8) + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
		try {
			// A new HttpClient is made per call; send blocks until the gateway answers and reads
			// the whole body as a string.
			final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(config.getSmsGatewayUrl()))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
			// Integer division by 100 accepts any 2xx status: 200 and 204 give 2, while 302 gives
			// 3 and 500 gives 5, which throw.
			if ((response.statusCode() / 100) != 2) {
				throw new CredHolderMessagingException("SMS gateway refused " + to + ": HTTP " + response.statusCode());
			}
		} catch (IOException e) {
			throw new CredHolderMessagingException("Cannot send SMS to " + to + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new CredHolderMessagingException("Interrupted sending SMS to " + to, e);
		}
	}
}
