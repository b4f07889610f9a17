/*
 * Builds threads in the given group, named after the factory with a running number such as name-0,
 * name-1. It keeps every thread it made in a copy-on-write list that callers can read while
 * threads are being added.
 */
package z9.drivers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates a driver's threads in its thread group and remembers them, so a health check can tell
 * whether they are still alive.
 */
public class TrackingThreadFactory implements ThreadFactory {

   private final ThreadGroup threadGroup;
   private final String name;
   private final AtomicInteger count = new AtomicInteger();
   private final List<Thread> threads = new CopyOnWriteArrayList<>();

   public TrackingThreadFactory(ThreadGroup threadGroup, String name) {
      this.threadGroup = threadGroup;
      this.name = name;
   }

   @Override
   public Thread newThread(Runnable r) {
      // The thread is created but not started; starting it is the caller's job.
      final Thread t = new Thread(threadGroup, r, name + "-" + count.getAndIncrement());
      // Dead threads stay in the list, since nothing ever removes them.
      threads.add(t);
      return t;
   }

   public List<Thread> getThreads() {
      return threads;
   }
}
