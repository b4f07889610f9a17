/*
 * Reports where a shared cred went as two lists of recipients, each marshalled as repeated XML
 * elements.
 */
package z9.om.api;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where a shared cred was sent: the phone numbers texted and the mail addresses written to.
 */
@XmlType(name = "CredShareResult", namespace = "z9security.com")
public class CredShareResult {
	/**
	 * Starts empty, so a caller can add recipients straight away; the setter replaces the list
	 * itself rather than its contents.
	 */
	private List<String> smsSentTo = new ArrayList<>();
	private List<String> mailSentTo = new ArrayList<>();

	@XmlElement
	public List<String> getSmsSentTo() { return smsSentTo; }
	public void setSmsSentTo(List<String> smsSentTo) { this.smsSentTo = smsSentTo; }

	@XmlElement
	public List<String> getMailSentTo() { return mailSentTo; }
	public void setMailSentTo(List<String> mailSentTo) { this.mailSentTo = mailSentTo; }
}
