/*
 * Keeps a per-thread flag that says whether validation on this thread has a web user to reply to.
 */
package z9.validation;

/**
 * Marks the current thread as validating with no web user behind it (a driver's thread): its
 * validation errors go to the log, as nobody is there to read a reply.
 */
public final class HeadlessValidationMgr {

	/**
	 * A thread that never set the flag counts as not headless.
	 */
	private static final ThreadLocal<Boolean> headless = ThreadLocal.withInitial(() -> false);

	private HeadlessValidationMgr() {
	}

	public static void setHeadless(boolean value) {
		// The value stays with the thread until it is set again, so a pooled thread must reset it
		// when done.
		headless.set(value);
	}

	public static boolean isHeadless() {
		return headless.get();
	}
}
