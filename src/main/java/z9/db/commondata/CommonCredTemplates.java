/*
 * Factories for the starting cred templates, each a fresh, unsaved CredTemplate. credTemplate sets
 * the name, and doorCredTemplate also allows door privileges. APP_USER_PASS allows app privileges
 * instead, so no template here allows both.
 */
package z9.db.commondata;

import z9.om.cred.CredTemplate;

/**
 * The cred templates of a new installation: app users (username and password) and door creds.
 */
public final class CommonCredTemplates {

	private CommonCredTemplates() {
	}

	public static CredTemplate APP_USER_PASS() {
		final CredTemplate result = credTemplate("App User");
		result.getAllowedPrivTypes().setApp(true);
		return result;
	}

	public static CredTemplate CARD_PIN() {
		return doorCredTemplate("Card and PIN");
	}

	public static CredTemplate GROUP_CODE() {
		return doorCredTemplate("Group Code");
	}

	public static CredTemplate EMERGENCY_CODE() {
		return doorCredTemplate("Emergency Code");
	}

	public static CredTemplate UNIQUE_PIN() {
		return doorCredTemplate("Unique PIN");
	}

	/**
	 * The four door templates differ only in name, so a new door template is one more name passed
	 * through here.
	 */
	private static CredTemplate doorCredTemplate(String name) {
		final CredTemplate result = credTemplate(name);
		result.getAllowedPrivTypes().setDoor(true);
		return result;
	}

	private static CredTemplate credTemplate(String name) {
		final CredTemplate result = new CredTemplate();
		result.setName(name);
		return result;
	}
}
