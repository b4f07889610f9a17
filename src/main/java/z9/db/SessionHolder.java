/*
 * Defers opening a session until getOrOpenSession is first called. Code can use a caller's session
 * or one the holder opens itself through the same two methods.
 */
package z9.db;

import org.hibernate.Session;

/**
 * A session opened when first asked for, optionally with a transaction begun; or the caller's own
 * session, which closeSession leaves open.
 */
public class SessionHolder {

	private final DbFacade dbFacade;
	private final boolean beginTransaction;
	/**
	 * True only when this holder opens the session itself, so only then does closeSession close it
	 * through dbFacade.
	 */
	private final boolean owned;
	private Session session;

	public SessionHolder(DbFacade dbFacade, Session session) {
		this.dbFacade = dbFacade;
		this.session = session;
		this.beginTransaction = false;
		this.owned = false;
	}

	public SessionHolder(DbFacade dbFacade, boolean beginTransaction) {
		this.dbFacade = dbFacade;
		this.beginTransaction = beginTransaction;
		this.owned = true;
	}

	public SessionHolder(DbFacade dbFacade) {
		this(dbFacade, false);
	}

	public Session getOrOpenSession() {
		if (session == null) {
			session = dbFacade.openSession();
			// The transaction is begun only when the session is opened. After closeSession, the
			// next call opens a fresh session and begins again.
			if (beginTransaction) {
				session.beginTransaction();
			}
		}
		return session;
	}

	public void closeSession() {
		if (owned && (session != null)) {
			dbFacade.closeSession(session);
			// Cleared so the next getOrOpenSession opens a new session instead of returning the
			// closed one.
			session = null;
		}
	}
}
