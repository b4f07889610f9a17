/*
 * Builds the starting admin cred: enabled, with app privileges allowed, and bound to the given
 * admin AppPriv.
 */
package z9.db.commondata;

import z9.om.Node;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.CredPrivBinding;

/**
 * The creds of a new installation.
 */
public final class CommonCreds {

	private CommonCreds() {
	}

	/**
	 * The admin app user: username "admin", password "admin" (stored hashed), bound to the admin
	 * AppPriv.
	 *
	 * @param node the node the admin works on; the AppPriv carries it
	 */
	public static Cred ADMIN(CredTemplate credTemplate, AppPriv adminAppPriv, Node node) {
		final Cred result = new Cred();
		result.setName("admin");
		result.setCredTemplate(credTemplate);
		result.setEnabled(true);
		result.setUsername("admin");
		result.setPassword(Cred.hashPassword("admin"));
		result.getAllowedPrivTypes().setApp(true);
		// The binding refers to both the cred and the priv and is added to the cred's binding
		// list, so both ends of the link are set here.
		final CredPrivBinding binding = new CredPrivBinding();
		binding.setCred(result);
		binding.setPriv(adminAppPriv);
		result.getPrivBindings().add(binding);
		return result;
	}
}
