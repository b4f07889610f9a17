/*
 * Fans each daemon callback out over the drivers through the each helper, which catches and logs
 * every driver's exception on its own. The coordinator reads the same DriverContainers that the
 * daemon globals hold, so drivers started after it was built are reached too. The database-change
 * and device-state callbacks update the daemon's DevStateRecordCache first, when there is one.
 * Device actions and discovery skip that helper and let exceptions reach the caller. The
 * pre-restore hook stops the other drivers one at a time.
 */
package z9.drivers;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DevStateRecordCache;
import z9.db.SessionHolder;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.redis.DistributedCache;
import z9.drivers.redis.RedisDriver;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.Evt;
import z9.om.incident.Incident;
import z9.om.mq.ManagedControllerState;
import z9.om.notification.Notification;
import z9.om.policy.Policy;
import z9.om.policy.PolicyAssertion;
import z9.om.sync.SyncEvt;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Hands each event to every running driver, on the caller's thread. A driver that throws is
 * logged and the others still get the event. Changes of devices and their state, local or
 * received, also reach the daemon's device-state cache.
 */
public class DriverCoordinator {

   private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DriverCoordinator.class, "z9.drivers", "DriverCoordinator");

   private final Z9DaemonGlobals daemonGlobals;
   private final DriverContainers driverContainers;

   public DriverCoordinator(Z9DaemonGlobals daemonGlobals) {
      this.daemonGlobals = daemonGlobals;
      // This is the globals' own instance, not a copy, so every later add and clear shows here.
      this.driverContainers = daemonGlobals.driverContainers;
   }

   /**
    * Lets each take a lambda that throws checked exceptions, which a plain Consumer could not.
    */
   private interface Hook {
      void call(DriverBase driver) throws Exception;
   }

   /**
    * Calls the hook once per driver; what names the callback in the warning, e.g. "onEvts:
    * PolicyDriver: ...". Because it catches Exception and not Throwable, an Error still escapes
    * and ends the loop.
    */
   private void each(String what, Hook hook) {
      for (DriverContainer c : driverContainers) {
         try {
            hook.call(c.getDriver());
         } catch (Exception e) {
            logger.warn(what + ": " + c.getDriver().getClass().getSimpleName() + ": " + e, e);
         }
      }
   }

   /**
    * The cache shared by the tasks, or null when no RedisDriver runs.
    */
   @CheckForNull
   public DistributedCache getDistributedCache() {
      // Also null when a RedisDriver is found but its run has not yet created the cache.
      final RedisDriver redisDriver = driverContainers.findDriver(RedisDriver.class);
      return (redisDriver == null) ? null : redisDriver.getDistributedCache();
   }

   public void onEvts(List<Evt> evts) {
      each("onEvts", d -> d.onEvts(evts));
   }

   public void onSyncEvts(List<SyncEvt> syncEvts) {
      each("onSyncEvts", d -> d.onSyncEvts(syncEvts));
   }

   public void onDbChanges(List<DbChange> dbChanges) {
      // The field is null when the daemon has no such cache; when present it hears the changes
      // before any driver does.
      final DevStateRecordCache cache = daemonGlobals.devStateRecordCache;
      if (cache != null) {
         cache.onDbChanges(dbChanges);
      }
      each("onDbChanges", d -> d.onDbChanges(dbChanges));
   }

   public void onIncidents(List<Incident> saves, List<Incident> updates, List<Incident> deletes) {
      each("onIncidents", d -> d.onIncidents(saves, updates, deletes));
   }

   public void onNotifications(List<Notification> saves, List<Notification> updates, List<Notification> deletes) {
      each("onNotifications", d -> d.onNotifications(saves, updates, deletes));
   }

   public void onDevStateRecords(Map<Integer, String> devUnidsToTags) {
      final DevStateRecordCache cache = daemonGlobals.devStateRecordCache;
      if (cache != null) {
         // The cache gets only the device unids; the tags go only to the drivers.
         cache.onDevStateRecords(devUnidsToTags.keySet());
      }
      each("onDevStateRecords", d -> d.onDevStateRecords(devUnidsToTags));
   }

   public void onManagedControllerStateChange(ManagedControllerState state) {
      each("onManagedControllerStateChange", d -> d.onManagedControllerStateChange(state));
   }

   /**
    * Every driver is offered the action; the one holding the device carries it out. Its failure
    * is the caller's.
    */
   public void executeDevAction(SessionHolder sessionHolder, DevActionType devActionType, Dev dev, DevActionParams params) throws Exception {
      // No catch here: the first driver that throws ends the loop, so the drivers after it are not
      // offered the action.
      for (DriverContainer c : driverContainers) {
         c.getDriver().executeDevAction(sessionHolder, devActionType, dev, params);
      }
   }

   /**
    * The first driver's answer for the parent; DevOfflineException when no running driver holds
    * it.
    */
   public List<DevDiscoveryResult> discover(SessionHolder sessionHolder, Dev parentDev, DevDiscoveryParams params) throws Exception {
      for (DriverContainer c : driverContainers) {
         final List<DevDiscoveryResult> result = c.getDriver().discover(sessionHolder, parentDev, params);
         // A null answer means this driver does not hold the parent; an exception from any driver
         // ends the search and goes to the caller.
         if (result != null) {
            return result;
         }
      }
      throw new DevOfflineException("No driver holds " + parentDev);
   }

   /**
    * Each driver that supports policy assertions carries out the assertion.
    */
   public void executePolicyAssertion(Policy policy, PolicyActionContext context, boolean state, PolicyAssertion assertion,
         SessionHolder sessionHolder, String logPrefix) {
      each("executePolicyAssertion", d -> {
         // Drivers that do not support assertions are skipped without a call.
         if (d.supportPolicyAssertions()) {
            d.executePolicyAssertion(policy, context, state, assertion, sessionHolder, logPrefix);
         }
      });
   }

   /**
    * Before the database is restored, every driver but the caller is stopped and joined; the one
    * that must not be stopped synchronously is stopped on a thread of its own.
    */
   public void onPreDbRestore(Class<?> callerDriverClass, @CheckForNull Class<?> dontStopSynchronouslyClass) {
      for (DriverContainer c : driverContainers) {
         final DriverBase driver = c.getDriver();
         // Exact class comparison, so a subclass of the caller's class is still stopped.
         if (driver.getClass() == callerDriverClass) {
            continue;
         }
         // With a null class this never matches, since getClass never returns null.
         if (driver.getClass() == dontStopSynchronouslyClass) {
            // That thread is not joined, so this method can return before that driver has stopped.
            new Thread(driver::stop, "stop " + driver.getClass().getSimpleName()).start();
            continue;
         }
         try {
            driver.stop();
            // Waits up to 10000 ms, ten seconds, per driver; a failure in stop or join is logged
            // and the loop moves on to the next driver.
            driver.join(10000);
         } catch (Exception e) {
            logger.warn("onPreDbRestore: " + driver.getClass().getSimpleName() + ": " + e, e);
         }
      }
   }
}
