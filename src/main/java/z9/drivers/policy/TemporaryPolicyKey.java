/*
 * A value key for PolicyDriver's temporary-policy map, with equals and hashCode built over the
 * same three fields.
 */
package z9.drivers.policy;

import java.util.Objects;

import z9.om.dev.state.DevAspect;

/**
 * Names the one temporary policy a device may hold for a property of one of its aspects.
 */
public class TemporaryPolicyKey {

   public final Integer devUnid;
   public final DevAspect devAspect;
   public final DevAspectStateProperty property;

   public TemporaryPolicyKey(Integer devUnid, DevAspect devAspect, DevAspectStateProperty property) {
      this.devUnid = devUnid;
      this.devAspect = devAspect;
      this.property = property;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof TemporaryPolicyKey)) {
         return false;
      }
      final TemporaryPolicyKey k = (TemporaryPolicyKey) o;
      // Objects.equals compares the Integer unids by value, where == could fail for equal boxed
      // values; the enums compare by identity.
      return Objects.equals(devUnid, k.devUnid) && (devAspect == k.devAspect) && (property == k.property);
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so equal keys land in the same map bucket.
      return Objects.hash(devUnid, devAspect, property);
   }
}
