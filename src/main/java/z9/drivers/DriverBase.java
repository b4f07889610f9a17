package z9.drivers;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;

/**
 * A driver the daemon runs. run starts it and returns, stop ends it without waiting, and join
 * waits for it after stop. The hooks through which the coordinator hands it events do nothing
 * unless overridden.
 */
public abstract class DriverBase {

   private final Logger logger;

   /**
    * Set by the driver in run.
    */
   protected Z9DaemonGlobals daemonGlobals;
   protected DbFacade dbFacade;

   protected DriverBase(Logger logger) {
      this.logger = logger;
   }

   public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

   public abstract void stop();

   public abstract void join(int millis) throws InterruptedException;

   /**
    * Throws when the driver is not healthy; here, when run has not started it.
    */
   public void healthCheck() throws Exception {
      if (daemonGlobals == null) {
         throw new IllegalStateException(getClass().getSimpleName() + " has not been started");
      }
   }

   /**
    * Throws when the executor has been shut down or none of the threads it made is alive.
    */
   protected void healthCheck(ScheduledExecutorService executor, TrackingThreadFactory threadFactory) throws Exception {
      if ((executor == null) || executor.isShutdown()) {
         throw new IllegalStateException("executor is not running");
      }
      if (!threadFactory.getThreads().isEmpty() && threadFactory.getThreads().stream().noneMatch(Thread::isAlive)) {
         logger.warn("healthCheck: no executor thread is alive");
         throw new IllegalStateException("no executor thread is alive");
      }
   }
}
