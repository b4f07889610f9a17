/*
 * Holds one random UUID string, made when the class is first initialized, and returns that same
 * value on every call for the rest of the process.
 */
package z9.util;

import java.util.UUID;

/**
 * The id of this daemon process (its task), the same for every caller in the process and
 * different for every process.
 */
public final class LoggingTaskIdUtil {

	/**
	 * Made once during class initialization, so every caller reads the same value without locking.
	 */
	private static final String TASK_ID = UUID.randomUUID().toString();

	private LoggingTaskIdUtil() {
	}

	public static String getTaskId() {
		return TASK_ID;
	}
}
