/*
 * Builds the starting event policies. evtPolicy makes an enabled Policy whose start trigger is an
 * EvtPolicyTrigger restricted to the given event codes. Each public factory then adds one
 * assertion: a display colour or an incident. Each assertion gets its own Color built from the
 * given one instead of holding the caller's object.
 */
package z9.db.commondata;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Date;

import z9.om.Account;
import z9.om.Color;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeRestriction;
import z9.om.policy.EvtColorPolicyAssertion;
import z9.om.policy.EvtPolicyTrigger;
import z9.om.policy.IncidentPolicyAssertion;
import z9.om.policy.Policy;

/**
 * The policies of a new installation: each starts on evts of the given codes.
 */
public final class CommonPolicies {

	private CommonPolicies() {
	}

	/**
	 * The codes shown in yellow: refusals, failures and warnings.
	 */
	public static EvtCode[] DEFAULT_YELLOW_EVT_CODES() {
		// Returns a new array on every call, so a caller may change its copy without touching
		// anyone else's.
		return new EvtCode[] {EvtCode.DOOR_ACCESS_DENIED, EvtCode.CONTROLLER_OFFLINE, EvtCode.BACKUP_FAILED, EvtCode.MIRROR_BACKUP_REMOTE_FAILED,
				EvtCode.ENCRYPTION_KEYS_TRANSFER_FAILED, EvtCode.RENEWABLE_LICENSE_EXPIRES_SOON};
	}

	/**
	 * Shows the evts in the colour.
	 *
	 * @param account the policy's account; null for all
	 */
	public static Policy EVT_DELTA_COLOR(Color color, @CheckForNull Account account, EvtCode... evtCodes) {
		// The colour assertion is built before the policy and added last, so the policy holds
		// exactly one assertion.
		final EvtColorPolicyAssertion assertion = new EvtColorPolicyAssertion();
		assertion.setColor(new Color(color));
		final Policy result = evtPolicy("Event Color", account, evtCodes);
		result.getAssertions().add(assertion);
		return result;
	}

	/**
	 * Raises an incident of the priority, shown in the colour, named after the codes.
	 *
	 * @param account the policy's account; null for all
	 * @param expires when the policy ends; null for never
	 */
	public static Policy EVT_INCIDENT(int priority, @CheckForNull Account account, Color color, @CheckForNull Date expires, EvtCode... evtCodes) {
		final IncidentPolicyAssertion assertion = new IncidentPolicyAssertion();
		assertion.setPriority(priority);
		assertion.setColor(new Color(color));
		// The name is "Incident:" followed by a space and each code's string form, in argument
		// order. With two codes it reads "Incident: A B"; with no codes it stays "Incident:".
		final StringBuilder name = new StringBuilder("Incident:");
		for (EvtCode evtCode : evtCodes) {
			name.append(' ').append(evtCode);
		}
		final Policy result = evtPolicy(name.toString(), account, evtCodes);
		// expires is passed through unchanged, null included.
		result.setExpires(expires);
		result.getAssertions().add(assertion);
		return result;
	}

	/**
	 * Shared by both factories: the name, the account (null included), the enabled flag and the
	 * single start trigger are all set here.
	 */
	private static Policy evtPolicy(String name, @CheckForNull Account account, EvtCode... evtCodes) {
		final EvtPolicyTrigger trigger = new EvtPolicyTrigger();
		trigger.getEvtRestriction().setEvtCodeRestriction(new EvtCodeRestriction(evtCodes));
		final Policy result = new Policy();
		result.setName(name);
		result.setAccount(account);
		result.setEnabled(true);
		result.getStartTriggers().add(trigger);
		return result;
	}
}
