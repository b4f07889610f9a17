/*
 * Builds short texts for log lines. An object is named by its reference form when it has a unid,
 * and by its plain string otherwise. Lists, elapsed times and several domain objects are formatted
 * through the same reference form.
 */
package z9.util;

import java.util.List;

import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjRef;
import z9.om.IntUnique;

/**
 * Short texts for log lines.
 */
public final class Logging {

	private Logging() {
	}

	/**
	 * "[Class unid] ", naming the object a log line is about.
	 */
	public static String logPrefix(Object o) {
		return "[" + toRefString(o) + "] ";
	}

	/**
	 * The object as a reference: class, unid, and its tag, UUID and name where it has them.
	 */
	public static String toRefString(Object o) {
		// The proxy is removed first, so a lazily loaded object is logged under its real class
		// rather than its proxy class.
		o = ObjectModel.deProxy(o);
		// An object without a unid, or a null, falls back to String.valueOf, which gives "null"
		// for null.
		return (o instanceof IntUnique) ? new ObjRef<>(o.getClass(), o).toString() : String.valueOf(o);
	}

	/**
	 * The time since startMillis.
	 */
	public static String formatElapsedTime(long startMillis) {
		// A start taken 250 ms earlier gives "250 ms"; the result is wall-clock time, so a clock
		// change shows up in it.
		return (System.currentTimeMillis() - startMillis) + " ms";
	}

	public static String evtToString(Object evt) {
		// Gives the reference form followed by the event's own toString, so one line carries both
		// its identity and its content.
		return toRefString(evt) + " " + evt;
	}

	public static String dbChangesToString(List<?> dbChanges) {
		// Gives the size before the elements, e.g. "2 [a, b]", and "null" for a null list.
		return (dbChanges == null) ? "null" : dbChanges.size() + " " + dbChanges;
	}

	public static String accountLicenseToString(Object accountLicense) {
		return toRefString(accountLicense);
	}

	public static String syncStateElementToString(Object syncStateElement) {
		return toRefString(syncStateElement);
	}

	public static String generalDevRestrictionToString(Object generalDevRestriction) {
		// Uses the plain string rather than the reference form that the other domain helpers use.
		return String.valueOf(generalDevRestriction);
	}
}
