/*
 * Wraps a task to time it by the wall clock, logging a warning once the task ends if it ran past
 * the threshold.
 */
package z9.drivers;

import org.apache.logging.log4j.Logger;

/**
 * Runs a task and warns when it took longer than the threshold.
 */
class TimedRunnable implements Runnable {

   private final Runnable r;
   private final Logger logger;
   private final String logPrefix;
   private final int thresholdMillis;

   TimedRunnable(Runnable r, Logger logger, String logPrefix, int thresholdMillis) {
      this.r = r;
      this.logger = logger;
      this.logPrefix = logPrefix;
      this.thresholdMillis = thresholdMillis;
   }

   @Override
   public void run() {
      final long start = System.currentTimeMillis();
      try {
         r.run();
      } finally {
         // This runs in finally, so a slow task that throws is still reported before its exception
         // goes on. E.g. with threshold 500, a 730 ms run logs "730 ms > 500 ms", while a run of
         // exactly 500 ms logs nothing.
         final long elapsed = System.currentTimeMillis() - start;
         if (elapsed > thresholdMillis) {
            logger.warn(logPrefix + "took too long: " + elapsed + " ms > " + thresholdMillis + " ms: " + r);
         }
      }
   }

   @Override
   public String toString() {
      return logPrefix + r;
   }
}
