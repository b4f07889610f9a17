/*
 * Works out how long to wait until the local clock next reads a given time of day, measured in the
 * JVM's default zone.
 */
package z9.util;

import java.sql.Time;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class Dates {

	private Dates() {
	}

	/**
	 * The milliseconds from nowMillis until the next time the local clock shows timeOfDay; an
	 * occurrence less than minMillis away is skipped for the one a day later, so a task that
	 * reschedules itself when it is done does not run twice.
	 */
	public static long millisUntil(Time timeOfDay, long nowMillis, long minMillis) {
		// The system default zone is read on every call, so a change to the default is picked up
		// by the next call.
		final ZoneId zone = ZoneId.systemDefault();
		final ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
		LocalDate day = now.toLocalDate();
		long result;
		// Tries today at timeOfDay first, then each following day, until the gap is at least
		// minMillis. With now at 10:00:00 and timeOfDay 10:00:00, a minMillis of 1000 skips
		// today's gap of 0 and returns 86,400,000 on a day without a clock change; at 09:00 the
		// result would be 3,600,000.
		while ((result = ZonedDateTime.of(day, timeOfDay.toLocalTime(), zone).toInstant().toEpochMilli() - nowMillis) < minMillis) {
			day = day.plusDays(1);
		}
		return result;
	}
}
