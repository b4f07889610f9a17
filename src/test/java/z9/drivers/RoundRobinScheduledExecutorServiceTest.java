/*
 * Tasks carry a device id. Those of one id must run in order on one thread, with HIGH tasks ahead
 * of normal ones already queued. join must wait for the threads after shutdownNow.
 */
package z9.drivers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import z9.drivers.RoundRobinScheduledExecutorService.Priority;

class RoundRobinScheduledExecutorServiceTest {

	@Test
	void runsOneDevsTasksInOrderOnOneThreadHighFirstAndScheduledWhenDue() throws Exception {
		final RoundRobinScheduledExecutorService s = new RoundRobinScheduledExecutorService(new ThreadGroup("t"), "t", 3);
		final List<String> ran = new CopyOnWriteArrayList<>();
		final List<Thread> threads = new CopyOnWriteArrayList<>();
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		// The first task blocks on gate, so the next three wait in the same queue and their order
		// is settled before any of them runs.
		s.submit(7, () -> { threads.add(Thread.currentThread()); await(gate); });
		s.submit(7, () -> { threads.add(Thread.currentThread()); ran.add("n1"); });
		s.submit(7, () -> { threads.add(Thread.currentThread()); ran.add("n2"); });
		s.submit(7, () -> { threads.add(Thread.currentThread()); ran.add("high"); }, Priority.HIGH);
		s.schedule(7, () -> { ran.add("scheduled"); done.countDown(); }, 300, TimeUnit.MILLISECONDS);
		gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("high", "n1", "n2", "scheduled"), ran);
		// The scheduled task records no thread, so only the four submitted tasks are compared.
		assertEquals(1, threads.stream().distinct().count());
		assertNotSame(s.getAllThreads().get(0), threads.get(0), "thread 0 is kept for tasks without a devUnid");
		s.shutdownNow();
		s.join(2000);
		assertTrue(s.getAllThreads().stream().noneMatch(Thread::isAlive));
	}

	@Test
	void joinWaitsTheWholeBudgetAcrossThreads() throws Exception {
		final RoundRobinScheduledExecutorService s = new RoundRobinScheduledExecutorService(new ThreadGroup("t"), "t", 3);
		// join is refused before shutdown.
		assertThrows(IllegalStateException.class, () -> s.join(100));
		s.submit(null, () -> sleep(1000));
		s.submit(1, () -> sleep(1200));
		s.submit(2, () -> sleep(2000));
		// After these 100 ms the three sleeps have about 900, 1100 and 1900 ms left. The 2300 ms
		// budget covers the longest only if it is one deadline for all threads, not a share for
		// each.
		Thread.sleep(100);
		s.shutdownNow();
		s.join(2300);
		assertTrue(s.getAllThreads().stream().noneMatch(Thread::isAlive));
	}

	/**
	 * Runnable lambdas cannot throw InterruptedException, so it is rethrown unchecked.
	 */
	static void await(CountDownLatch l) {
		try {
			l.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
