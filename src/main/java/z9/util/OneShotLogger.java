/*
 * Wraps a Logger so that each distinct warning text is written once for the life of the wrapper.
 */
package z9.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Logs each distinct message once only.
 */
public class OneShotLogger {

	private final Logger logger;
	/**
	 * The set is concurrent and add is atomic, so two threads warning the same text at once still
	 * produce one log line. Texts stay in the set for as long as the object lives.
	 */
	private final Set<String> logged = ConcurrentHashMap.newKeySet();

	public OneShotLogger(Logger logger) {
		this.logger = logger;
	}

	public void warn(String message) {
		if (logged.add(message)) {
			logger.warn(message);
		}
	}
}
