/*
 * Builds numbered holiday types that set only a name, counted from 1 for an index from 0. For
 * example, TYPE(4) gives "Holiday Type 5".
 */
package z9.db.commondata;

import z9.om.sched.HolType;

/**
 * The holiday types of a new installation.
 */
public final class CommonHolTypes {

	private CommonHolTypes() {
	}

	/**
	 * Holiday type i (from 0), named "Holiday Type i+1".
	 */
	public static HolType TYPE(int i) {
		final HolType result = new HolType();
		result.setName("Holiday Type " + (i + 1));
		return result;
	}
}
