/*
 * Runs tasks on a fixed set of threads, grouped by an integer devUnid so each thread takes work
 * from its devUnids in turn instead of draining one first. submit appends to a per-devUnid,
 * per-priority FIFO and schedule adds to a due-time list. Both run under this object's monitor,
 * bump submitCount and wake waiting threads. Each devUnid is pinned to one thread on first use.
 * That thread loops: it takes the next runnable, HIGH before NORMAL, and runs it, or else waits
 * until the nearest due time, at most IDLE_CHECK_INTERVAL. shutdownNow must come before join.
 */
package z9.drivers;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
public class RoundRobinScheduledExecutorService {

   private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RoundRobinScheduledExecutorService.class, "z9.drivers", "RoundRobinScheduledExecutorService");
   private static final boolean LOGGING_ENABLED = false;

   private final ThreadGroup threadGroup;
   private final String name;
   private final ExecutorThreadPool executorThreadPool;
   private volatile boolean shuttingDown = false;
   /**
    * wrapRunnable wraps tasks in TimedRunnable only while this is above zero; both constructors
    * set it to 20000.
    */
   private final int runnableTookTooLongWarningThresholdMillis;


   public enum Priority {
      NORMAL,
      HIGH
   }

   /**
    * HIGH is tried before NORMAL because of this array's order, not the enum's, which lists NORMAL
    * first.
    */
   private static final Priority ORDERED_PRIORITY[] = new Priority[] { Priority.HIGH, Priority.NORMAL };

   /**
    * The collection of tasks that aren't scoped to a particular <code>devUnid</code> can just
    * be swept in under this unid and just synchronized on any modification.
    */
   private static final int NULL_DEV_UNID = -1;

   /**
    * A runnable and the wall-clock time, in milliseconds since the epoch, at which it becomes due.
    */
   private static class ScheduledTask {
      public final Runnable r;
      public final long executeAtMillis;

      public ScheduledTask(Runnable r, long executeAtMillis) {
         this.r = r;
         this.executeAtMillis = executeAtMillis;
      }

   }

   private static class ScheduledTaskComparator implements Comparator<ScheduledTask> {

      @Override
      public int compare(ScheduledTask arg0, ScheduledTask arg1) {
         return Long.compare(arg0.executeAtMillis, arg1.executeAtMillis);
      }

   }

   /**
    * Stateless, so a single instance is shared for every sort.
    */
   private static final ScheduledTaskComparator scheduledTaskComparator = new ScheduledTaskComparator();

   /**
    * Work for one devUnid at one priority. taskQueue is first in, first out; schedule keeps
    * scheduledTasks sorted by due time.
    */
   private static class DevTaskQueueSinglePriority {
      public final List<Runnable> taskQueue = new LinkedList<>();
      public final List<ScheduledTask> scheduledTasks = new LinkedList<>();

      /**
       * Due scheduled tasks win over queued ones, and because the list is sorted, the first entry
       * due at or before now is the earliest. The removal inside the for-each loop is followed at
       * once by a return, so the iterator never advances past it. Example: tasks due at now-5 and
       * now+100 plus one queued task return the now-5 task, then the queued task, then null until
       * now+100.
       */
      @CheckForNull
      Runnable getNextRunnable() {
         final long now = System.currentTimeMillis();

         for (ScheduledTask t : scheduledTasks) {
            if (t.executeAtMillis <= now) {
               scheduledTasks.remove(t);
               return t.r;
            }
         }

         if (!taskQueue.isEmpty()) {
            return taskQueue.remove(0);
         }

         return null;
      }

      @CheckForNull
      Long getNextScheduledRunnableMillis() {
         // scheduledTasks is kept sorted, so the first one is due soonest
         if (!scheduledTasks.isEmpty()) {
            return scheduledTasks.get(0).executeAtMillis;
         }

         return null;
      }

   }

   /**
    * One single-priority queue per Priority for a devUnid, created on the first submit or schedule
    * at that priority; lookups at an unused priority return null.
    */
   private static class DevTaskQueue {
      public final Map<Priority, DevTaskQueueSinglePriority> priorityToDevTaskQueueSinglePriority = new HashMap<>();

      public DevTaskQueueSinglePriority getOrCreateDevTaskQueueSinglePriority(@NonNull Priority priority) {
         DevTaskQueueSinglePriority result = priorityToDevTaskQueueSinglePriority.get(priority);

         if (result == null) {
            result = new DevTaskQueueSinglePriority();
            priorityToDevTaskQueueSinglePriority.put(priority, result);
         }

         return result;
      }

      @CheckForNull
      Runnable getNextRunnable(@NonNull Priority priority) {
         final DevTaskQueueSinglePriority devTaskQueueSinglePriority = priorityToDevTaskQueueSinglePriority.get(priority);
         if (devTaskQueueSinglePriority == null) {
            return null;
         }

         return devTaskQueueSinglePriority.getNextRunnable();
      }

      @CheckForNull
      Long getNextScheduledRunnableMillis(@NonNull Priority priority) {
         final DevTaskQueueSinglePriority devTaskQueueSinglePriority = priorityToDevTaskQueueSinglePriority.get(priority);
         if (devTaskQueueSinglePriority == null) {
            return null;
         }

         return devTaskQueueSinglePriority.getNextScheduledRunnableMillis();
      }

   }

   private final @GuardedBy("this") Set<Integer> allDevUnids = new TreeSet<>();

   private final @GuardedBy("this") Map<Integer, DevTaskQueue> devUnidToTaskQueue = new HashMap<>();

   /**
    * Counts submits and schedules, so a thread that looked for work before one of them does not
    * wait. Changed under this monitor, read without it.
    */
   private volatile long submitCount = 0;

   /**
    * Longest time, in milliseconds, that an idle executor thread waits before looking for work
    * again.
    */
   static final int IDLE_CHECK_INTERVAL = 1000;

   /**
    * The threads are created and started here, so a submitted task can run at once.
    */
   public RoundRobinScheduledExecutorService(@NonNull ThreadGroup threadGroup, @NonNull String name, int numExecutorThreads) {
      super();
      if (numExecutorThreads < 1) {
         throw new IllegalArgumentException("insufficient numExecutorThreads=" + numExecutorThreads);
      }
      this.threadGroup = threadGroup;
      this.name = name;
      runnableTookTooLongWarningThresholdMillis = 20000;
      executorThreadPool = new ExecutorThreadPool(threadGroup, name, numExecutorThreads);
      executorThreadPool.start();
   }

   public RoundRobinScheduledExecutorService(@NonNull ThreadGroup threadGroup, @NonNull String name) {
      super();
      this.threadGroup = threadGroup;
      this.name = name;
      runnableTookTooLongWarningThresholdMillis = 20000;
      executorThreadPool = new ExecutorThreadPool(threadGroup, name, 1);
      executorThreadPool.start();
   }

   public List<Thread> getAllThreads() {
      return executorThreadPool.getAllThreads();
   }

   /**
    * Must be called while holding this monitor. The first call for a devUnid records it and pins
    * it to one executor thread through addDevUnid; later calls return the same queue.
    */
   @NonNull
   @GuardedBy("this")
   private DevTaskQueue getOrCreateDevTaskQueue(@NonNull Integer devUnid) {
      DevTaskQueue q = devUnidToTaskQueue.get(devUnid);
      if (q == null) {
         q = new DevTaskQueue();
         devUnidToTaskQueue.put(devUnid, q);
         allDevUnids.add(devUnid);
         executorThreadPool.addDevUnid(devUnid.intValue());
      }
      return q;
   }

   private Runnable wrapRunnable(@NonNull Runnable r, @NonNull String logPrefix) {
      if (runnableTookTooLongWarningThresholdMillis > 0) return new TimedRunnable(r, logger, logPrefix, runnableTookTooLongWarningThresholdMillis);
      else return r;
   }

   /**
    * Example: 42 gives "[devUnid=42] " and null gives "[devUnid=null] ".
    */
   static String logPrefix(@CheckForNull Integer devUnid) {
      return "[devUnid=" + devUnid + "] ";
   }

   public void submit(@CheckForNull Integer devUnid, @NonNull Runnable r) {
      final String logPrefix = logPrefix(devUnid);

      submit(devUnid, logPrefix, r, Priority.NORMAL);
   }

   public void submit(@CheckForNull Integer devUnid, @NonNull Runnable r, Priority priority) {
      final String logPrefix = logPrefix(devUnid);

      submit(devUnid, logPrefix, r, priority);
   }

   public void submit(@CheckForNull Integer devUnid, @NonNull String logPrefix, @NonNull Runnable r) {
      submit(devUnid, logPrefix, r, Priority.NORMAL);
   }

   /**
    * A null devUnid is filed under NULL_DEV_UNID, which addDevUnid always gives to the first
    * thread. Tasks submitted after shutdownNow are dropped silently. Raising the count under the
    * monitor also stops a thread that is about to wait.
    */
   public void submit(@CheckForNull Integer devUnid, @NonNull String logPrefix, @NonNull Runnable r, Priority priority) {
      if (devUnid == null) {
         devUnid = NULL_DEV_UNID;
      }

      if (shuttingDown) {
         return;
      }

      synchronized (this) {
         DevTaskQueue q = getOrCreateDevTaskQueue(devUnid);
         q.getOrCreateDevTaskQueueSinglePriority(priority).taskQueue.add(wrapRunnable(r, logPrefix));
         submitCount++;
         notifyAll();
      }
   }

   /**
    * The first factor is cast to long before multiplying, so large values do not overflow int. For
    * example, 90 SECONDS gives 90000 and 2 MINUTES gives 120000. MICROSECONDS and NANOSECONDS are
    * rejected with IllegalArgumentException.
    */
   static long toMillis(int timeValue, @NonNull TimeUnit timeUnit) {
      switch(timeUnit) {
         case MILLISECONDS: return (long)timeValue;
         case SECONDS: return (long)timeValue*1000L;
         case MINUTES: return (long)timeValue*1000L*60L;
         case HOURS: return (long)timeValue*1000L*60L*60L;
         case DAYS: return (long)timeValue*1000L*60L*60L*24L;
         default: throw new IllegalArgumentException("" + timeUnit);
      }
   }

   public void schedule(@CheckForNull Integer devUnid, @NonNull Runnable r, int timeValue, @NonNull TimeUnit timeUnit) {
      final String logPrefix = logPrefix(devUnid);

      schedule(devUnid, logPrefix, r, timeValue, timeUnit, Priority.NORMAL);
   }

   public void schedule(@CheckForNull Integer devUnid, @NonNull Runnable r, int timeValue, @NonNull TimeUnit timeUnit, @NonNull Priority priority) {
      final String logPrefix = logPrefix(devUnid);

      schedule(devUnid, logPrefix, r, timeValue, timeUnit, priority);
   }

   public void schedule(@CheckForNull Integer devUnid, @NonNull String logPrefix, @NonNull Runnable r, int timeValue, @NonNull TimeUnit timeUnit) {
      schedule(devUnid, logPrefix, r, timeValue, timeUnit, Priority.NORMAL);
   }

   public void schedule(@CheckForNull Integer devUnid, @NonNull String logPrefix, @NonNull Runnable r, int timeValue, @NonNull TimeUnit timeUnit, @NonNull Priority priority) {
      if (shuttingDown) {
         return;
      }

      if (devUnid == null) {
         devUnid = NULL_DEV_UNID;
      }

      synchronized (this) {
         DevTaskQueue q = getOrCreateDevTaskQueue(devUnid);

         final DevTaskQueueSinglePriority devTaskQueueSinglePriority = q.getOrCreateDevTaskQueueSinglePriority(priority);
         // The due time is fixed now, as the current time plus the delay. The list is sorted again
         // after each add because the readers rely on its order. List.sort is stable, so tasks
         // with equal due times run in the order they were scheduled.
         devTaskQueueSinglePriority.scheduledTasks.add(new ScheduledTask(wrapRunnable(r, logPrefix), System.currentTimeMillis() + toMillis(timeValue, timeUnit)));
         devTaskQueueSinglePriority.scheduledTasks.sort(scheduledTaskComparator);
         submitCount++;

         notifyAll();
      }
   }

   /**
    * Tries every devUnid of this thread at HIGH before any at NORMAL, so a due or queued HIGH task
    * anywhere on the thread runs first.
    */
   @CheckForNull
   Runnable getNextRunnable(@NonNull ExecutorThreadRoundRobinState roundRobinState) {
      for (Priority priority: ORDERED_PRIORITY) {
         final Runnable r = getNextRunnable(priority, roundRobinState);
         if (r != null) {
            return r;
         }
      }
      return null;
   }

   /**
    * Resumes the iterator kept in roundRobinState, visiting each of the thread's devUnids at most
    * once (maxIterations is the set size) and wrapping to the start of the TreeSet when the
    * iterator runs out. Example: with devUnids {3, 7, 9} and the iterator last stopped at 7, the
    * order is 9, then 3, then 7.
    */
   @CheckForNull
   Runnable getNextRunnable(@NonNull Priority priority, @NonNull ExecutorThreadRoundRobinState roundRobinState) {
      synchronized (this) {
         final Set<Integer> devUnids = roundRobinState.devUnids;

         final int maxIterations = devUnids.size();
         if (maxIterations == 0) {
            return null;
         }

         // Keep going through from where we left off, or start over at the end
         if ((roundRobinState.roundRobinDevIterator == null) || !roundRobinState.roundRobinDevIterator.hasNext()) {
            roundRobinState.roundRobinDevIterator = devUnids.iterator();
         }

         // Defensive check in case the set changed under a fresh iterator
         if (!roundRobinState.roundRobinDevIterator.hasNext()) {
            roundRobinState.roundRobinDevIterator = null;
            return null;
         }

         for (int i = 0; i < maxIterations; i++) {
            if (!roundRobinState.roundRobinDevIterator.hasNext()) {
               roundRobinState.roundRobinDevIterator = devUnids.iterator();
            }

            Integer devUnid = roundRobinState.roundRobinDevIterator.next();
            // No longer found (deregistered)? Just ignore and move on.
            if (devUnid != null) {
               // A devUnid stays in the thread's set after shutdownNow clears the queue map, so a
               // missing queue is skipped.
               DevTaskQueue q = devUnidToTaskQueue.get(devUnid);
               if (q != null) {
                  Runnable r = q.getNextRunnable(priority);
                  if (r != null) {
                     return r;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the earliest due time across all priorities of the devUnids pinned to this thread, or
    * null if none has a scheduled task; the time may already be past.
    */
   @CheckForNull
   Long getNextScheduledRunnableMillis(ExecutorThreadRoundRobinState executorThreadRoundRobinState) {
      Long result = null;
      synchronized (this) {
         final Set<Integer> devUnids = executorThreadRoundRobinState.devUnids;

         // Iterate through the map and only consider the devUnids served by this executor.
         for (Map.Entry<Integer, DevTaskQueue> e: devUnidToTaskQueue.entrySet()) {
            if (!devUnids.contains(e.getKey())) {
               continue;
            }

            final DevTaskQueue q = e.getValue();
            for (Priority priority: Priority.values()) {
               final Long qResult = q.getNextScheduledRunnableMillis(priority);
               if ((qResult != null) && ((result == null) || (qResult < result))) {
                  result = qResult;
               }
            }
         }
      }
      return result;
   }

   /**
    * Clears queued and scheduled work, then sets each thread's own stop flag. The first notifyAll
    * wakes threads so they find no work. The second wakes any thread that began waiting before its
    * flag was set.
    */
   public void shutdownNow() {
      shuttingDown = true;
      synchronized (this) {
         devUnidToTaskQueue.clear();
         notifyAll();
      }
      executorThreadPool.shutdown();
      synchronized (this) {
         notifyAll();
      }
   }

   /**
    * Valid only after shutdownNow. One millis budget is shared across all threads, as
    * ExecutorThreadPool.join shows.
    */
   public void join(int millis) throws InterruptedException {
      if (!shuttingDown) throw new IllegalStateException("not shutting down");
      executorThreadPool.join(millis);
   }

   /**
    * Per-thread round-robin position: the devUnids pinned to the thread and an iterator into that
    * set. Both change only under the outer service's monitor.
    */
   static class ExecutorThreadRoundRobinState {
      private final @GuardedBy("RoundRobinScheduledExecutorService.this") Set<Integer> devUnids = new TreeSet<>();
      private @GuardedBy("RoundRobinScheduledExecutorService.this") Iterator<Integer> roundRobinDevIterator;
   }

   class ExecutorThread extends Thread {

      private final String logPrefix;
      private final ExecutorThreadRoundRobinState executorThreadRoundRobinState = new ExecutorThreadRoundRobinState();

      public ExecutorThread(ThreadGroup threadGroup, String name) {
         super(threadGroup, String.format("%s for %s", ExecutorThread.class.getSimpleName(), name));

         logPrefix = "";
      }

      /**
       * Separate from the service's shuttingDown flag. shutdown() sets it, and the loop checks it
       * once per pass.
       */
      private volatile boolean shuttingDown = false;

      public void shutdown() {
         logger.info(logPrefix + "Stopping");
         shuttingDown = true;
      }

      public void run() {
         try {
            if (logger.isDebugEnabled()) logger.debug(logPrefix + "Started");

            while (!shuttingDown) {
               // Read before looking for work. If a submit or schedule raises the count after this
               // point, the wait below is skipped, so the new task does not sit for up to a full
               // interval.
               final long seenSubmitCount = submitCount;
               Runnable r = getNextRunnable(executorThreadRoundRobinState);
               if (r != null) {
                  try {
                     // Exceptions and errors from a task are logged and swallowed, so the thread
                     // keeps serving its other devUnids.
                     r.run();
                  } catch (Exception e) {
                     logger.warn(logPrefix + "running: " + r + " exception: " + e, e);
                  } catch (Throwable t) {
                     logger.warn(logPrefix + "running: " + r + " throwable: " + t, t);
                  }
                  // After running a task, look for more at once without waiting.
                  continue;
               }

               final Long nextScheduledRunnableMillis = RoundRobinScheduledExecutorService.this.getNextScheduledRunnableMillis(executorThreadRoundRobinState);
               final long now = System.currentTimeMillis();
               final long waitInterval;
               // Waits until the next due time when it is less than IDLE_CHECK_INTERVAL away,
               // otherwise the full interval. Example: due in 250 ms waits 250; due in 5000 ms, or
               // nothing scheduled, waits 1000. A due time of zero or less loops at once, because
               // wait(0) would wait with no limit.
               if ((nextScheduledRunnableMillis != null) && (nextScheduledRunnableMillis - now) < IDLE_CHECK_INTERVAL) {
                  waitInterval = nextScheduledRunnableMillis - now;

                  // Just go around the loop again
                  if (waitInterval <= 0L) {
                     continue;
                  }
               } else {
                  waitInterval = IDLE_CHECK_INTERVAL;
               }

               synchronized (RoundRobinScheduledExecutorService.this) {
                  if (submitCount == seenSubmitCount) {
                     RoundRobinScheduledExecutorService.this.wait(waitInterval);
                  }
               }
            }

         } catch (Exception e) {
            // Reached when an exception escapes the loop, such as an InterruptedException from
            // wait. The thread ends; this is logged at info while shutting down and as a warning
            // otherwise.
            if (shuttingDown) {
               logger.info(logPrefix + e);

            } else {
               logger.warn(logPrefix + e, e);
            }
         } finally {
            if (logger.isDebugEnabled()) logger.debug(logPrefix + "Stopped.");
         }
      }

   }

   /**
    * Owns the fixed array of executor threads and decides which thread serves each devUnid.
    */
   class ExecutorThreadPool {

      private final ThreadGroup threadGroup;
      private final String name;
      private final int numThreads;
      private final ExecutorThread[] executorThreads;

      public ExecutorThreadPool(@NonNull ThreadGroup threadGroup, @NonNull String name, int numThreads) {
         super();
         this.threadGroup = threadGroup;
         this.name = name;
         this.numThreads = numThreads;
         executorThreads = new ExecutorThread[numThreads];
         if (numThreads < 1) {
            throw new IllegalArgumentException("insufficient numThreads=" + numThreads);
         }
         for (int i = 0; i < numThreads; i++) {
            executorThreads[i] = new ExecutorThread(threadGroup, name + "-" + i);
         }
      }

      public void start() {
         for (int i = 0; i < numThreads; i++) {
            executorThreads[i].start();
         }
      }

      public void shutdown() {
         for (int i = 0; i < numThreads; i++) {
            executorThreads[i].shutdown();
         }
      }

      public List<Thread> getAllThreads() {
         return List.of(executorThreads);
      }

      public void join(int millis) throws InterruptedException {
         final int budgetMillis = millis;
         long startMillis = System.currentTimeMillis();
         for (int i = 0; i < numThreads; i++) {
            try {
               executorThreads[i].join(millis);
               long elapsed = System.currentTimeMillis() - startMillis;
               // With millis of 0, each thread is joined without a time limit. Otherwise, joining
               // stops with a warning once elapsed time reaches the whole budget.
               if (millis <= 0) {
               } else if (elapsed < budgetMillis) {
                  // Example: with a budget of 1000, if the first join takes 300, the next join
                  // gets 700.
                  millis = budgetMillis - (int)elapsed;
               } else {
                  logger.warn("join: elapsed=" + elapsed + " >= millis=" + millis);
                  return;
               }
            } catch (InterruptedException e) {
               logger.warn(e, e);
               throw e;
            }
         }
      }

      public void addDevUnid(int devUnid) {
         synchronized (RoundRobinScheduledExecutorService.this) {
            final int addToIndex;

            /**
             * The first thread is kept for tasks without a devUnid; device tasks go to the
             * least loaded of the remaining threads.
             */
            if ((devUnid == NULL_DEV_UNID) || (numThreads == 1)) {
               addToIndex = 0;

            } else {
               // Example: with 3 threads, where thread 1 holds 2 devUnids and thread 2 holds 1, a
               // new devUnid goes to thread 2. Ties go to the lower index, since only a strictly
               // smaller size replaces the choice.
               Integer smallestIndex = null;
               int smallestSize = Integer.MAX_VALUE;

               // Skip over the first executor that is dedicated to the NULL_DEV_UNID devices
               for (int i = 1; i < numThreads; i++) {
                  final ExecutorThread executorThread = executorThreads[i];
                  // A devUnid already pinned to a thread is left where it is.
                  if (executorThread.executorThreadRoundRobinState.devUnids.contains(devUnid)) {
                     logger.warn("addDevUnid: executorThread=" + i + " already contains devUnid=" + devUnid + ", nothing to do");
                     return;
                  }

                  int size = executorThread.executorThreadRoundRobinState.devUnids.size();
                  if ((smallestIndex == null) || (size < smallestSize)) {
                     smallestIndex = i;
                     smallestSize = size;
                  }
               }

               addToIndex = smallestIndex;
            }

            if (logger.isTraceEnabled()) logger.trace("addDevUnid: adding devUnid=" + devUnid + " to executorThread=" + addToIndex);
            executorThreads[addToIndex].executorThreadRoundRobinState.devUnids.add(Integer.valueOf(devUnid));
            // The old iterator would throw ConcurrentModificationException once the TreeSet has
            // changed. It is dropped, and the next getNextRunnable starts a fresh one.
            executorThreads[addToIndex].executorThreadRoundRobinState.roundRobinDevIterator = null;
         }
      }

   }

}
