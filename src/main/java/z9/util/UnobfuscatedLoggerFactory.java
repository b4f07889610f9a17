/*
 * Returns a Log4j logger named packageName + "." + simpleName, so ("z9.util", "Foo") gives
 * "z9.util.Foo".
 */
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Names a logger from clear strings rather than from the class, so the name stays readable when
 * the class is renamed.
 */
public final class UnobfuscatedLoggerFactory {

	private UnobfuscatedLoggerFactory() {
	}

	public static Logger getLogger(Class<?> cls, String packageName, String simpleName) {
		// Only the two strings form the name; the class argument plays no part in it.
		return LogManager.getLogger(packageName + "." + simpleName);
	}
}
