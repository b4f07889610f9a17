/*
 * Builds the four input supervisions named after resistor pairs, such as "1K/2K". Each is a fresh
 * Supervision with only its name set, so in this code the resistor values appear in the name
 * alone.
 */
package z9.db.commondata;

import z9.om.dev.Supervision;

/**
 * The input supervisions of a new installation: the Z9 ZKC5 resistor pairs.
 */
public final class CommonSupervisions {

	private CommonSupervisions() {
	}

	public static Supervision Z9_ZKC5_1K_2K() {
		return supervision("Z9 ZKC5 1K/2K");
	}

	public static Supervision Z9_ZKC5_2K_4K() {
		return supervision("Z9 ZKC5 2K/4K");
	}

	public static Supervision Z9_ZKC5_5K_10K() {
		return supervision("Z9 ZKC5 5K/10K");
	}

	public static Supervision Z9_ZKC5_10K_20K() {
		return supervision("Z9 ZKC5 10K/20K");
	}

	private static Supervision supervision(String name) {
		final Supervision result = new Supervision();
		result.setName(name);
		return result;
	}
}
