/*
 * Builds the "Empty" holiday calendar, a fresh HolCal whose only setting is its name.
 */
package z9.db.commondata;

import z9.om.sched.HolCal;

/**
 * The holiday calendars of a new installation.
 */
public final class CommonHolCals {

	private CommonHolCals() {
	}

	/**
	 * A calendar without holidays.
	 */
	public static HolCal EMPTY() {
		final HolCal result = new HolCal();
		result.setName("Empty");
		return result;
	}
}
