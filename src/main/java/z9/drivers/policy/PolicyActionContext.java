package z9.drivers.policy;

/**
 * What a driver needs to know about the run of a policy it executes an assertion for.
 */
public class PolicyActionContext {

   /**
    * The policy is a temporary one, not saved in the database.
    */
   public boolean temporary;
}
