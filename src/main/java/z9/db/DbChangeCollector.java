/*
 * A Hibernate interceptor that sorts a session's entity callbacks into two pending buffers. When a
 * transaction ends, it moves them to committed lists or drops them. Callers attach one instance to
 * a session, run transactions, and afterwards drain the committed lists with the take methods.
 * Nothing here is synchronized, so takes and transactions must not run at the same time on
 * different threads.
 */
package z9.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;

import z9.meta.ObjectModel;
import z9.om.IntUnique;
import z9.om.evt.Evt;

/**
 * Interceptor of a session that notes what its transactions save, change and delete: the evts
 * saved, and a DbChange for every other object. What a committed transaction wrote is kept until
 * taken; what a rolled-back one wrote is dropped.
 */
public class DbChangeCollector extends EmptyInterceptor {

	private final ObjectModel objectModel;
	/**
	 * Keyed by class name and unid, in the order first noted, so each object gives at most one
	 * DbChange per transaction.
	 */
	private final Map<String, DbChange> pendingChanges = new LinkedHashMap<>();
	private final List<Evt> pendingEvts = new ArrayList<>();
	/**
	 * Collects changes across any number of committed transactions until takeCommittedChanges
	 * empties it.
	 */
	private final List<DbChange> committedChanges = new ArrayList<>();
	private final List<Evt> committedEvts = new ArrayList<>();

	public DbChangeCollector(ObjectModel objectModel) {
		this.objectModel = objectModel;
	}

	private void note(DbChangeOp op, Object entity, Serializable id) {
		// Only inserts of evts are kept; updates and deletes of evts are ignored.
		if (entity instanceof Evt) {
			if (op == DbChangeOp.INSERT) {
				pendingEvts.add((Evt) entity);
			}
		} else if (entity instanceof IntUnique) {
			// The class comes from the object model's entry for the entity, and the id is cast to
			// Integer.
			final DbChange change = new DbChange(op, objectModel.getForObj(entity).getPojoClass(), (Integer) id);
			// An insert or delete says more than a later update of the same object.
			pendingChanges.merge(change.clazz.getName() + ":" + change.unid, change, (was, now) -> (now.op == DbChangeOp.UPDATE) ? was : now);
		}
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		note(DbChangeOp.INSERT, entity, id);
		// Returning false tells Hibernate the entity's state was not changed here.
		return false;
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		note(DbChangeOp.UPDATE, entity, id);
		return false;
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		note(DbChangeOp.DELETE, entity, id);
	}

	@Override
	public void afterTransactionCompletion(Transaction tx) {
		// Only a committed transaction moves its pending changes and evts into the committed
		// lists.
		if (tx.getStatus() == TransactionStatus.COMMITTED) {
			committedChanges.addAll(pendingChanges.values());
			committedEvts.addAll(pendingEvts);
		}
		// Cleared after commit and after rollback alike, so the next transaction starts empty.
		pendingChanges.clear();
		pendingEvts.clear();
	}

	/**
	 * The committed changes, once.
	 */
	public List<DbChange> takeCommittedChanges() {
		// Copies before clearing, so the returned list is the caller's and a second call returns
		// only what was committed since.
		final List<DbChange> result = new ArrayList<>(committedChanges);
		committedChanges.clear();
		return result;
	}

	/**
	 * The committed evts, once.
	 */
	public List<Evt> takeCommittedEvts() {
		// Copies before clearing, so each committed evt is returned by one call only.
		final List<Evt> result = new ArrayList<>(committedEvts);
		committedEvts.clear();
		return result;
	}
}
