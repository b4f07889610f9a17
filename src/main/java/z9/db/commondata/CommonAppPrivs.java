/*
 * Factories for the app privileges of a new installation. Each call returns a fresh, unsaved
 * AppPriv that carries only its name. ADMIN also carries the ANY_ADMIN role, so two calls always
 * give two distinct objects.
 */
package z9.db.commondata;

import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.AppPrivRole;

/**
 * The app privileges of a new installation.
 */
public final class CommonAppPrivs {

	private CommonAppPrivs() {
	}

	public static AppPriv MINIMAL() {
		return appPriv("Minimal");
	}

	public static AppPriv MONITOR() {
		return appPriv("Monitor");
	}

	public static AppPriv MANAGEMENT() {
		return appPriv("Management");
	}

	/**
	 * Grants ANY_ADMIN.
	 */
	public static AppPriv ADMIN() {
		final AppPriv result = appPriv("Admin");
		result.getAppPrivRoles().add(AppPrivRole.ANY_ADMIN);
		return result;
	}

	private static AppPriv appPriv(String name) {
		final AppPriv result = new AppPriv();
		result.setName(name);
		return result;
	}
}
