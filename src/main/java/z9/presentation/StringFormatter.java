/*
 * Keeps one formatter per language, each bound to the messages bundle for that locale. It turns
 * values such as device types into display text, falling back to the constant's name when a text
 * is missing.
 */
package z9.presentation;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import z9.om.dev.DevType;

/**
 * Values as shown to a user of one language, from the resource bundle z9/presentation/messages.
 */
public final class StringFormatter {

	private static final Map<String, StringFormatter> INSTANCES = new ConcurrentHashMap<>();

	private final ResourceBundle bundle;

	private StringFormatter(@CheckForNull String language) {
		// Null selects the root locale. Otherwise a tag such as de or en-US picks the bundle, with
		// the usual ResourceBundle fallback to less specific ones.
		bundle = ResourceBundle.getBundle("z9.presentation.messages", (language == null) ? Locale.ROOT : Locale.forLanguageTag(language));
	}

	/**
	 * The formatter of the language (null: the default texts), made once per language.
	 */
	public static StringFormatter INSTANCE(@CheckForNull String language) {
		// The key is String.valueOf(language), so null is stored under the text null.
		// computeIfAbsent keeps one formatter per key, even when first calls happen at the same
		// time.
		return INSTANCES.computeIfAbsent(String.valueOf(language), k -> new StringFormatter(language));
	}

	/**
	 * The device type's name, e.g. "Door"; the constant's name where the bundle has none.
	 */
	public String devTypeToStr(DevType devType) {
		try {
			// Looks up DevType. followed by the constant's name; a missing key gives back the
			// constant's name unchanged.
			return bundle.getString("DevType." + devType.name());
		} catch (MissingResourceException e) {
			return devType.name();
		}
	}
}
