/*
 * Reads typed request parameters, where an absent parameter yields the caller's default and a
 * malformed one throws BadRequestException naming the parameter. It also flattens parameter maps
 * to one string per key and refuses file names that could point outside their folder.
 */
package z9.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.webserver.BadRequestException;

/**
 * Reading request parameters; a parameter that is present but malformed is a bad request.
 */
public final class HTTP {

	private HTTP() {
	}

	@CheckForNull
	public static String getOptionalStringParameter(HttpServletRequest request, String name, @CheckForNull String defaultValue) {
		final String value = request.getParameter(name);
		// Only an absent parameter gives the default; an empty value "" is returned as it is.
		return (value == null) ? defaultValue : value;
	}

	@CheckForNull
	public static Integer getOptionalIntegerParameter(HttpServletRequest request, String name, @CheckForNull Integer defaultValue) {
		final String value = request.getParameter(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Surrounding blanks are trimmed, so " 12 " gives 12, while "12a", "" or a value past
			// the int range is refused.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid " + name + ": not an integer");
		}
	}

	@CheckForNull
	public static Integer getOptionalNonNegativeIntegerParameter(HttpServletRequest request, String name, @CheckForNull Integer defaultValue) {
		// The check also covers the default, so a negative default passed in would be refused too.
		final Integer value = getOptionalIntegerParameter(request, name, defaultValue);
		if ((value != null) && (value < 0)) {
			throw new BadRequestException("Invalid " + name + ": negative");
		}
		return value;
	}

	@CheckForNull
	public static Boolean getOptionalBooleanParameter(HttpServletRequest request, String name, @CheckForNull Boolean defaultValue) {
		final String value = request.getParameter(name);
		if (value == null) {
			return defaultValue;
		}
		// Only "true" or "false" in any letter case is taken, so "yes" or "1" is refused.
		// Boolean.valueOf then ignores case, so "TRUE" gives true.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new BadRequestException("Invalid " + name + ": not true or false");
		}
		return Boolean.valueOf(value);
	}

	/**
	 * Each value as one string: a single-element array or list gives its element, several give
	 * their elements joined by commas.
	 */
	public static Map<String, String> convertSingletonsToStrings(Map<String, ?> params) {
		// A LinkedHashMap keeps the keys in the input map's iteration order.
		final Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, ?> e : params.entrySet()) {
			Object v = e.getValue();
			// An array is turned into a list first so that arrays and collections share the join
			// below. For example, {"a": ["x"], "b": {"x","y"}, "c": null} gives {"a": "x", "b":
			// "x,y", "c": null}.
			if (v instanceof Object[]) {
				v = List.of((Object[]) v);
			}
			if (v instanceof Collection) {
				final StringBuilder b = new StringBuilder();
				for (Object o : (Collection<?>) v) {
					// An empty collection gives "", and a null element is appended as "null".
					b.append((b.length() == 0) ? "" : ",").append(o);
				}
				v = b.toString();
			}
			result.put(e.getKey(), (v == null) ? null : v.toString());
		}
		return result;
	}

	/**
	 * Refuses a file name that could reach outside its folder.
	 */
	public static void checkNoBacktracking(@CheckForNull String filename) {
		// "a.txt" passes, while null, blank, "../a", "a..b", "dir/a" and "dir\a" are all refused.
		// Both slash kinds are checked so that either path separator is caught.
		if ((filename == null) || filename.isBlank() || filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
			throw new BadRequestException("Invalid file name: " + filename);
		}
	}
}
