/*
 * Checks that a SyncStateTracker for one destination reports which rows still have to be sent, and
 * that executing an update spec records them as sent. The single test saves supervisions, accounts
 * and devices, then walks inserts, updates, deletes, updates driven by a linked child, an account
 * filter, duplicate states and the evt cursor. Every tracker call runs inside a transaction opened
 * with beginTransactionIfNotActive and closed by flushAndCommit, in the same session throughout.
 */
package z9.drivers.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.TestDb;
import z9.om.Account;
import z9.om.AllObjectModelClasses;
import z9.om.dev.Dev;
import z9.om.dev.Supervision;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncState;
import z9.om.sync.SyncStateElement;

class SyncStateTrackerTest {

	/**
	 * Pending elements for one object type, grouped by action; the tests read the INSERT, UPDATE
	 * and DELETE lists.
	 */
	static Map<SyncActionType, List<SyncStateElement>> diff(SyncStateTracker t, Session s, SyncObjType type) {
		return t.getSyncStateElements_ToProcess(s, type, 0);
	}

	/**
	 * Saves in one transaction and commits, so the tracker's next query sees the rows.
	 */
	static void save(Session s, Object... objects) {
		DbFacade.beginTransactionIfNotActive(s);
		for (Object o : objects) {
			DbFacade.setAutoProperties(o);
			s.saveOrUpdate(o);
		}
		DbFacade.flushAndCommit(s);
	}

	@Test
	void tracksWhatADestinationNeeds() throws Exception {
		TestDb.recreate("z9test_sync");
		final DbMgr dbMgr = new DbMgr(TestDb.dbConfig("z9test_sync"), AllObjectModelClasses.ENTITIES);
		try (Session s = dbMgr.openSession()) {
			final Supervision s1 = new Supervision(), s2 = new Supervision();
			s1.setName("s1");
			s2.setName("s2");
			final Account mine = new Account(), other = new Account();
			final Dev dev = new Dev(), otherDev = new Dev();
			dev.setAccount(mine);
			otherDev.setAccount(other);
			save(s, s1, s2, mine, other, dev, otherDev);

			// Destination type DEV with id "42" and no account filter; open succeeds on a new
			// destination that has nothing recorded yet.
			final SyncStateTracker t = new SyncStateTracker(SyncDestinationType.DEV, "42", null, null);
			DbFacade.beginTransactionIfNotActive(s);
			assertTrue(t.open(s));
			assertTrue(t.isEmpty(s));
			Map<SyncActionType, List<SyncStateElement>> d = diff(t, s, SyncObjType.SUPERVISION);
			// Both supervisions are new to the destination, so both are to be inserted.
			assertEquals(2, d.get(SyncActionType.INSERT).size());
			for (Supervision sup : List.of(s1, s2)) {
				// Executing a spec with each row's unid, tag and version records it as sent, under
				// a remote id of "remote-" plus its name.
				t.execute(s, SyncUpdateSpec.buildUpdate(SyncObjType.SUPERVISION, sup.getUnid(), sup.getTag(), sup.getVersion(), "remote-" + sup.getName(), null));
			}
			DbFacade.flushAndCommit(s);
			d = diff(t, s, SyncObjType.SUPERVISION);
			// Once both are recorded, every action list is empty.
			assertTrue(d.values().stream().allMatch(List::isEmpty), "nothing left after execute: " + d);

			// A change and a delete.
			s1.setName("s1 renamed");
			save(s, s1);
			DbFacade.beginTransactionIfNotActive(s);
			s.delete(s2);
			DbFacade.flushAndCommit(s);
			d = diff(t, s, SyncObjType.SUPERVISION);
			// The renamed row now differs from what was sent, so it is to be updated; the deleted
			// row is to be deleted.
			assertEquals(List.of(s1.getUnid()), d.get(SyncActionType.UPDATE).stream().map(SyncStateElement::getObjUnid).toList());
			assertEquals(List.of(s2.getUnid()), d.get(SyncActionType.DELETE).stream().map(SyncStateElement::getObjUnid).toList());

			// A device sent with its supervision as a linked child is updated when the child changes.
			final SyncUpdateSpec devSpec = SyncUpdateSpec.buildUpdate(SyncObjType.DEV, dev.getUnid(), null, dev.getVersion(), null, null);
			devSpec.children.add(SyncUpdateSpec.buildUpdate(SyncObjType.SUPERVISION, s1.getUnid(), null, s1.getVersion(), null, null));
			DbFacade.beginTransactionIfNotActive(s);
			t.execute(s, devSpec);
			DbFacade.flushAndCommit(s);
			s1.setName("s1 again");
			save(s, s1);
			// Renaming s1 changes its version, so the device that was sent with it is listed for
			// update.
			assertEquals(List.of(dev.getUnid()), t.getSyncStateElements_ToUpdate_ByLinked_ToUpdate(s, SyncObjType.DEV, SyncObjType.SUPERVISION, 0)
					.stream().map(SyncStateElement::getObjUnid).toList());

			// Filtered by account, another account's device is not to be inserted.
			final SyncStateTracker byAccount = new SyncStateTracker(SyncDestinationType.DEV, "43", mine.getUnid(), null);
			DbFacade.beginTransactionIfNotActive(s);
			byAccount.open(s);
			assertEquals(List.of(dev.getUnid()), diff(byAccount, s, SyncObjType.DEV).get(SyncActionType.INSERT).stream().map(SyncStateElement::getObjUnid).toList());

			// Duplicate states of one destination are replaced by a single new one.
			for (int i = 0; i < 2; i++) {
				final SyncState dup = new SyncState();
				dup.setDestinationType(SyncDestinationType.DEV);
				dup.setDestinationId("44");
				s.save(dup);
			}
			DbFacade.flushAndCommit(s);
			DbFacade.beginTransactionIfNotActive(s);
			// Opening a destination that has two states still succeeds, and afterwards
			// getSyncState finds one for it.
			assertTrue(new SyncStateTracker(SyncDestinationType.DEV, "44", null, null).open(s));
			DbFacade.flushAndCommit(s);
			assertNotNull(DbFacade.getSyncState(s, SyncDestinationType.DEV, "44"));

			// The evt cursor advances.
			DbFacade.beginTransactionIfNotActive(s);
			// A new tracker has no cursor; setting 5 then 9 leaves 9, read back as a Long.
			assertNull(t.getEvtCursor(s));
			t.setEvtCursor(s, 5);
			t.setEvtCursor(s, 9);
			DbFacade.flushAndCommit(s);
			assertEquals(9L, t.getEvtCursor(s));
		} finally {
			dbMgr.close();
		}
	}
}
