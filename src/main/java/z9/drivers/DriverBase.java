/*
 * Base for the drivers the daemon runs. The daemon starts a driver with run. Events, sync events,
 * database changes, incidents, notifications, device state records and managed controller state
 * then reach it through hook methods, as do device actions, discovery and policy assertions. By
 * default these hooks do nothing, return null or return false, so a subclass overrides only what
 * it handles. stop and join end the driver, and healthCheck reports whether it is running.
 * daemonGlobals is the shared state that run must set. dbFacade is a protected field this class
 * never assigns.
 */
package z9.drivers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.policy.PolicyActionContext;
import z9.meta.ObjectModel;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.incident.Incident;
import z9.om.mq.ManagedControllerState;
import z9.om.notification.Notification;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyAssertion;
import z9.om.sync.SyncEvt;
import z9.util.Logging;

/**
 * A driver the daemon runs. run starts it and returns, stop ends it without waiting, and join
 * waits for it after stop. The hooks through which the coordinator hands it events do nothing
 * unless overridden.
 */
public abstract class DriverBase {

   /**
    * Used only by the executor health check below, to warn before it throws.
    */
   private final Logger logger;

   /**
    * Set by the driver in run.
    */
   protected Z9DaemonGlobals daemonGlobals;
   /**
    * Not assigned anywhere in this class, so it stays null until a subclass sets it.
    */
   protected DbFacade dbFacade;

   protected DriverBase(Logger logger) {
      this.logger = logger;
   }

   /**
    * An implementation must set daemonGlobals here, or healthCheck() keeps reporting the driver as
    * not started.
    */
   public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

   public abstract void stop();

   /**
    * millis bounds the wait in milliseconds.
    */
   public abstract void join(int millis) throws InterruptedException;

   /**
    * Throws when the driver is not healthy; here, when run has not started it.
    */
   public void healthCheck() throws Exception {
      // Checks only that run assigned daemonGlobals. A subclass that overrides this to add its own
      // checks should call super to keep this one.
      if (daemonGlobals == null) {
         throw new IllegalStateException(getClass().getSimpleName() + " has not been started");
      }
   }

   /**
    * Each hook receives whatever the coordinator passes. A driver that does not override a hook
    * never reacts to that kind of input.
    */
   public void onEvts(List<Evt> evts) {
   }

   public void onSyncEvts(List<SyncEvt> syncEvts) {
   }

   public void onDbChanges(List<DbChange> dbChanges) {
   }

   /**
    * Incidents arrive as three separate lists in one call: new, changed and removed. Notifications
    * arrive the same way.
    */
   public void onIncidents(List<Incident> saves, List<Incident> updates, List<Incident> deletes) {
   }

   public void onNotifications(List<Notification> saves, List<Notification> updates, List<Notification> deletes) {
   }

   public void onDevStateRecords(Map<Integer, String> devUnidsToTags) {
   }

   public void onManagedControllerStateChange(ManagedControllerState state) throws Exception {
   }

   /**
    * Carries out the action when this driver holds the device.
    */
   public void executeDevAction(SessionHolder sessionHolder, DevActionType devActionType, Dev dev, DevActionParams params) throws Exception {
   }

   /**
    * The devices found under the parent, or null when this driver does not hold it.
    */
   public List<DevDiscoveryResult> discover(SessionHolder sessionHolder, Dev parentDev, DevDiscoveryParams params) throws Exception {
      // Return null, not an empty list, when the driver does not hold the parent; null is what
      // marks that case.
      return null;
   }

   /**
    * Whether the coordinator hands this driver policy assertions.
    */
   public boolean supportPolicyAssertions() {
      // A driver that overrides the hooks below must also return true here, or the coordinator
      // never hands it assertions.
      return false;
   }

   /**
    * Carries out a DevAspectStatePolicyAssertion through the one hook for its dev aspect; other
    * assertions have no hook here.
    */
   public void executePolicyAssertion(Policy policy, PolicyActionContext context, boolean state, PolicyAssertion assertion,
         SessionHolder sessionHolder, String logPrefix) throws Exception {
      // Assertions loaded through Hibernate may be proxies of the base type. For that reason the
      // type test and the cast go through ObjectModel, not a plain instanceof and cast on
      // assertion.
      if (!(ObjectModel.deProxy(assertion) instanceof DevAspectStatePolicyAssertion)) {
         return;
      }
      final DevAspectStatePolicyAssertion a = ObjectModel.proxySafeCast(assertion, DevAspectStatePolicyAssertion.class);
      // Each aspect maps to one hook; for example, a DOOR assertion goes to
      // executeDevAspectStatePolicyAssertion_Door. An aspect not listed matches no case, and
      // nothing happens. A null aspect makes the enum switch throw NullPointerException.
      switch (a.getDevAspect()) {
         case NODE_DEV:
            executeDevAspectStatePolicyAssertion_NodeDev(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case DOOR:
            executeDevAspectStatePolicyAssertion_Door(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case CONTROLLER:
            executeDevAspectStatePolicyAssertion_Controller(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case CONTROLLED_AREA:
            executeDevAspectStatePolicyAssertion_ControlledArea(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case DEV_GROUP:
            executeDevAspectStatePolicyAssertion_DevGroup(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case ACTUATOR:
            executeDevAspectStatePolicyAssertion_Actuator(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case SENSOR:
            executeDevAspectStatePolicyAssertion_Sensor(policy, context, state, a, sessionHolder, logPrefix);
            break;
         case CAMERA:
            executeDevAspectStatePolicyAssertion_Camera(policy, context, state, a, sessionHolder, logPrefix);
            break;
      }
   }

   /**
    * All eight hooks do nothing by default and receive state unchanged from
    * executePolicyAssertion. A subclass overrides only the aspects its devices have.
    */
   protected void executeDevAspectStatePolicyAssertion_NodeDev(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_Door(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_DevGroup(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_Actuator(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_Sensor(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   protected void executeDevAspectStatePolicyAssertion_Camera(Policy policy, PolicyActionContext context, boolean state,
         DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
   }

   /**
    * "[device account] ", naming what a log line is about.
    */
   protected static String logPrefix(EvtDevRef evtDevRef, EvtAccountRef evtAccountRef) {
      // A null account ref leaves only the device ref, as "[" + device + "] ". The trailing space
      // lets callers append their message directly.
      return "[" + evtDevRef + ((evtAccountRef == null) ? "" : " " + evtAccountRef) + "] ";
   }

   protected static String logPrefix(Dev dev) {
      // Delegates to Logging.logPrefix, so prefixes built from a Dev share one format across
      // drivers.
      return Logging.logPrefix(dev);
   }

   /**
    * Throws when the executor has been shut down or none of the threads it made is alive.
    */
   protected void healthCheck(ScheduledExecutorService executor, TrackingThreadFactory threadFactory) throws Exception {
      // A null executor counts as not running, the same as one that has been shut down.
      if ((executor == null) || executor.isShutdown()) {
         throw new IllegalStateException("executor is not running");
      }
      // An empty thread list passes, because the executor may not have made a thread yet; the
      // check fails only when threads exist and all have ended. With two threads that have both
      // ended, it warns and throws; with one still alive, it passes.
      if (!threadFactory.getThreads().isEmpty() && threadFactory.getThreads().stream().noneMatch(Thread::isAlive)) {
         logger.warn("healthCheck: no executor thread is alive");
         throw new IllegalStateException("no executor thread is alive");
      }
   }
}
