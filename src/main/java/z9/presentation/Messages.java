/*
 * Looks up user-visible text by key in the default locale and never throws for a missing key or
 * bundle.
 */
package z9.presentation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible texts, from the resource bundle z9/presentation/messages.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "z9.presentation.messages";

	private Messages() {
	}

	/**
	 * The text for the key, or the key in exclamation marks when the bundle has none.
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// This also covers a missing bundle, since getBundle throws the same exception; for
			// example, key foo becomes !foo!.
			return '!' + key + '!';
		}
	}
}
