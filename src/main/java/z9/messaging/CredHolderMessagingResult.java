/*
 * Collects the addresses and numbers shareCred reached; both lists start empty and grow in send
 * order.
 */
package z9.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a message to a cred holder went.
 */
public class CredHolderMessagingResult {

	public final List<String> smsSentTo = new ArrayList<>();
	public final List<String> mailSentTo = new ArrayList<>();
}
