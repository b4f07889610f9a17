/*
 * The state properties a TemporaryPolicyKey can point at. All names but DOOR_MODE_TYPE end in
 * STATE.
 */
package z9.drivers.policy;

/**
 * A property of a device aspect's state that a temporary policy asserts, one per property of
 * z9.om.dev.state.DevState.
 */
public enum DevAspectStateProperty {
   ACTIVITY_STATE,
   ARMING_READY_STATE,
   ARMING_STATE,
   ARMING_TYPE_STATE,
   BATTERY_STATE,
   BYPASS_STATE,
   COMM_ACTIVITY_STATE,
   COMM_ENCRYPTION_STATE,
   COMM_STATE,
   CONFIG_STATE,
   DELAY_STATE,
   DOOR_LOCAL_STATE,
   LICENSE_STATE,
   MAINTENANCE_STATE,
   MASKING_STATE,
   POWER_STATE,
   SECURITY_STATE,
   DOOR_MODE_TYPE
}
