/*
 * Captures, when constructed, an app-user Cred's identity, its account reference, its holder's
 * language and the union of roles from its unexpired AppPriv bindings. The bindings are read both
 * from the cred itself and from its cred holder. Nothing is re-read later, so a change to the
 * cred's bindings only shows in a new instance.
 */
package z9.webapp.auth;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import z9.meta.ObjectModel;
import z9.om.cred.Cred;
import z9.om.cred.priv.AppPriv;
import z9.om.cred.priv.AppPrivRole;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.priv.Priv;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCredRef;

/**
 * The app user a request was authenticated as: an app-user Cred, its account, and the roles of
 * the AppPrivs bound (unexpired) to it or to its holder.
 */
public class WebAppAuthenticatedUser {

	private final String username;
	/**
	 * Copies the unid, name and username into an event reference, so the object does not keep the
	 * Cred itself.
	 */
	private final EvtCredRef evtCredRef;
	@CheckForNull
	private final EvtAccountRef evtAccountRef;
	@CheckForNull
	private final String language;
	private final boolean appUser;
	/**
	 * An EnumSet, so a role reached through several bindings appears once.
	 */
	private final Set<AppPrivRole> appPrivRoles = EnumSet.noneOf(AppPrivRole.class);

	public WebAppAuthenticatedUser(Cred cred) {
		this.username = cred.getUsername();
		this.evtCredRef = new EvtCredRef();
		evtCredRef.setUnid(cred.getUnid());
		evtCredRef.setName(cred.getName());
		evtCredRef.setUsername(cred.getUsername());
		this.evtAccountRef = (cred.getAccount() == null) ? null : new EvtAccountRef(cred.getAccount());
		// A cred without a holder has no language, and getLanguage then returns null.
		this.language = (cred.getCredHolder() == null) ? null : cred.getCredHolder().getLanguage();
		boolean foundAppPriv = false;
		// One instant is taken for all bindings, so every expiry is compared against the same
		// time.
		final Date now = new Date();
		for (CredPrivBinding b : cred.getPrivBindings()) {
			// Uses |= rather than ||, so addRoles runs for every binding and gathers all roles,
			// not just the first AppPriv's.
			foundAppPriv |= addRoles(b.getPriv(), b.getExpires(), now);
		}
		if (cred.getCredHolder() != null) {
			for (CredHolderPrivBinding b : cred.getCredHolder().getPrivBindings()) {
				foundAppPriv |= addRoles(b.getPriv(), b.getExpires(), now);
			}
		}
		this.appUser = foundAppPriv;
	}

	/**
	 * Adds an AppPriv's roles when the binding has not expired and reports whether it counted. A
	 * null expiry never expires, and one equal to now still counts, because before is strict.
	 */
	private boolean addRoles(Priv priv, Date expires, Date now) {
		// The proxy is removed first, because a lazily loaded Priv proxy would fail the AppPriv
		// type check.
		final Object p = ObjectModel.deProxy(priv);
		if (!(p instanceof AppPriv) || ((expires != null) && expires.before(now))) {
			return false;
		}
		appPrivRoles.addAll(((AppPriv) p).getAppPrivRoles());
		// Counts even when the AppPriv has no roles, so such a user is still an app user with no
		// roles.
		return true;
	}

	public String getUsername() {
		return username;
	}

	public EvtCredRef getEvtCredRef() {
		return evtCredRef;
	}

	@CheckForNull
	public EvtAccountRef getEvtAccountRef() {
		return evtAccountRef;
	}

	/**
	 * The language of the cred's holder, or null.
	 */
	@CheckForNull
	public String getLanguage() {
		return language;
	}

	/**
	 * True when an AppPriv is bound to the user: without one the user may use nothing.
	 */
	public boolean isAppUser() {
		return appUser;
	}

	public Set<AppPrivRole> getAppPrivRoles() {
		// A read-only view of the roles fixed during construction.
		return Collections.unmodifiableSet(appPrivRoles);
	}

	@Override
	public String toString() {
		return username;
	}
}
