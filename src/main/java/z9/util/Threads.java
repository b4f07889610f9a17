/*
 * Makes a scheduled thread pool with the given thread factory and thread count.
 */
package z9.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class Threads {

	private Threads() {
	}

	public static ScheduledExecutorService newScheduledExecutorService(ThreadFactory threadFactory, int numThreads) {
		// numThreads is the pool's core size; a negative count makes Executors throw
		// IllegalArgumentException.
		return Executors.newScheduledThreadPool(numThreads, threadFactory);
	}
}
