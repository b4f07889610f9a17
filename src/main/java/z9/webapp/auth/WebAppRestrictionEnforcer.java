/*
 * Decides what an authenticated user may view, create, update and delete. The decision uses the
 * user's roles and app-user flag, plus ownership of a notification's queue. The JSON API asks the
 * class-level checks first and then the object-level ones, and also uses this class to filter
 * lists and to give new objects the user's account.
 */
package z9.webapp.auth;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import z9.config.Z9DaemonConfig;
import z9.db.CriteriaBuilder;
import z9.meta.ObjectModel;
import z9.meta.ObjectModelRestrictionEnforcer;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.priv.AppPrivRole;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.util.NullSafe;
import z9.webserver.ForbiddenException;

/**
 * What a user may do. An admin (AppPrivRole.ANY_ADMIN) may do everything; any other app user may
 * view everything and change nothing; a user with no AppPriv may do nothing. A notification is
 * only for the owner of its queue, who may view, update and delete it.
 */
public class WebAppRestrictionEnforcer {

	private final WebAppAuthenticatedUser user;

	public WebAppRestrictionEnforcer(WebAppAuthenticatedUser user) {
		this.user = user;
	}

	public WebAppAuthenticatedUser getWebAppAuthenticatedUser() {
		return user;
	}

	private boolean isAdmin() {
		// Only the ANY_ADMIN role makes an admin; other roles give no write rights here.
		return user.getAppPrivRoles().contains(AppPrivRole.ANY_ADMIN);
	}

	/**
	 * The caller must pass a Notification, because the argument is cast without a check. Ownership
	 * means the queue's owner cred has this user's username, and a missing queue or owner means
	 * not owned.
	 */
	private boolean isOwnNotification(Object obj) {
		final NotificationQueue queue = ((Notification) obj).getQueue();
		return user.isAppUser() && (queue != null) && (queue.getOwnerCred() != null) && NullSafe.equals(queue.getOwnerCred().getUsername(), user.getUsername());
	}

	public boolean allowViewClass(Class<?> cls) {
		// The class is not consulted, so every class is viewable to any app user.
		return user.isAppUser();
	}

	public boolean allowView(Object obj) {
		obj = ObjectModel.deProxy(obj);
		// The proxy is removed first so a lazily loaded Notification is recognized. For a
		// notification, ownership decides, and being an app user is not enough.
		return (obj instanceof Notification) ? isOwnNotification(obj) : user.isAppUser();
	}

	public boolean allowCreateClass(Class<?> cls) {
		return isAdmin();
	}

	public boolean allowCreate(Object obj) {
		return isAdmin();
	}

	public boolean allowUpdateClass(Class<?> cls) {
		// Lets any app user past the class check for Notification alone; allowUpdate then requires
		// the user to own the particular notification.
		return (cls == Notification.class) ? user.isAppUser() : isAdmin();
	}

	public boolean allowUpdate(Object obj) {
		obj = ObjectModel.deProxy(obj);
		return (obj instanceof Notification) ? isOwnNotification(obj) : isAdmin();
	}

	public boolean allowDelete(Object obj) {
		// Deletion follows the update rules, so an owner may delete their notification and only an
		// admin may delete anything else.
		return allowUpdate(obj);
	}

	/**
	 * The criteria, narrowed to the rows the user may view: all of them, as viewing is decided by
	 * class.
	 */
	public CriteriaBuilder viewableCriteria(CriteriaBuilder criteriaBuilder, Class<?> cls) {
		// Returns the builder unchanged, so filtering for notifications happens afterwards in
		// viewableSublist.
		return criteriaBuilder;
	}

	public <T> List<T> viewableSublist(List<T> list) {
		// Keeps the input order; an object that allowView refuses is dropped.
		final List<T> result = new ArrayList<>();
		for (T o : list) {
			if (allowView(o)) {
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Throws ForbiddenException unless the user holds the role.
	 */
	public void verifyAuthorization(AppPrivRole role) {
		// Checks the exact role, so ANY_ADMIN does not stand in for a different role here.
		if (!user.getAppPrivRoles().contains(role)) {
			throw new ForbiddenException();
		}
	}

	/**
	 * As verifyAuthorization: the roles are those of the user's bindings whatever their details.
	 */
	public void verifyAuthorizationIgnoreBindingDetails(AppPrivRole role) {
		verifyAuthorization(role);
	}

	/**
	 * A new object of an account gets the user's account.
	 */
	public void defaultNewInstanceProperties(Object obj, Z9DaemonConfig daemonConfig, Session session) {
		// Sets the account only when the object has none and the user has one, so an account
		// already given is kept. If no Account row has the referenced unid, Hibernate's get
		// returns null and the account stays null.
		if ((obj instanceof AccountLinked) && (((AccountLinked) obj).getAccount() == null) && (user.getEvtAccountRef() != null)) {
			((AccountLinked) obj).setAccount(session.get(Account.class, user.getEvtAccountRef().getUnid()));
		}
	}

	public ObjectModelRestrictionEnforcer getObjectModelRestrictionEnforcer() {
		// The object model's per-object check is this user's allowView.
		return this::allowView;
	}
}
