package z9.util;

/**
 * Text helpers.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * The text with its first letter in lower case ("CredHolder" gives "credHolder").
	 */
	public static String initLowerCase(String s) {
		// Only the first character changes; null and "" come back as they are.
		return (s == null || s.isEmpty()) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}
}
