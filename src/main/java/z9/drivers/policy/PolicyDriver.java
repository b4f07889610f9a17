/*
 * A driver with no threads of its own: run only keeps the daemon globals, and stop and join do
 * nothing. Other tasks store temporary policies in a concurrent map. A static helper walks a
 * policy through the object model and initialises its Hibernate proxies.
 */
package z9.drivers.policy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverBase;
import z9.meta.ObjectModel;
import z9.meta.PropertyMeta;
import z9.om.policy.Policy;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Runs the policies. Here it keeps the temporary policies other tasks send, one per key.
 */
public class PolicyDriver extends DriverBase {

   private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(PolicyDriver.class, "z9.drivers.policy", "PolicyDriver");

   /**
    * Concurrent because adds come from other threads. Keys compare by device, aspect and property,
    * so a second policy for the same three replaces the first.
    */
   private final Map<TemporaryPolicyKey, Policy> temporaryPolicies = new ConcurrentHashMap<>();

   public PolicyDriver() {
      super(logger);
   }

   @Override
   public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
      this.daemonGlobals = daemonGlobals;
   }

   @Override
   public void stop() {
   }

   @Override
   public void join(int millis) throws InterruptedException {
   }

   /**
    * Keeps the policy under its key, in place of the one kept there before.
    */
   public void addTemporaryPolicy(TemporaryPolicyKey key, Policy policy) {
      temporaryPolicies.put(key, policy);
      logger.info("addTemporaryPolicy: devUnid=" + key.devUnid + " " + key.devAspect + " " + key.property + ": " + policy.getName());
   }

   /**
    * Initialises the lazy parts of the policy and of what it owns, so it can be used after its
    * session is closed.
    */
   public static void fullyLoad(ObjectModel objectModel, Policy policy) {
      load(objectModel, policy);
   }

   private static void load(ObjectModel objectModel, Object o) {
      for (PropertyMeta pm : objectModel.getForObj(o).getPropertyMetas()) {
         // VALUE properties are never read, since they hold no lazy parts; other kinds whose value
         // is null are skipped.
         final Object v = (pm.getKind() == PropertyMeta.Kind.VALUE) ? null : pm.get(o);
         if (v == null) {
            continue;
         }
         // The value itself is initialised first, so a lazy collection is loaded before its
         // elements are walked.
         Hibernate.initialize(v);
         // A single value is wrapped in a one-element list so that both shapes share the loop.
         for (Object e : pm.isCollection() ? (Collection<?>) v : List.of(v)) {
            Hibernate.initialize(e);
            // Only INLINE values are walked further; other referenced objects are initialised, but
            // their own properties are not.
            if (pm.getKind() == PropertyMeta.Kind.INLINE) {
               load(objectModel, e);
            }
         }
      }
   }
}
