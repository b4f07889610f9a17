/*
 * Builds a new, enabled cred holder that is allowed app privileges, and points the given cred at
 * it. The link is set on the cred's side only.
 */
package z9.db.commondata;

import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;

/**
 * The cred holders of a new installation.
 */
public final class CommonCredHolders {

	private CommonCredHolders() {
	}

	/**
	 * The holder of an app user's cred; the cred is given to it.
	 */
	public static CredHolder APP_CREDHOLDER(Cred cred) {
		final CredHolder result = new CredHolder();
		result.setEnabled(true);
		result.getAllowedPrivTypes().setApp(true);
		cred.setCredHolder(result);
		return result;
	}
}
