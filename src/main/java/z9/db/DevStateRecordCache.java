/*
 * Keeps an in-memory map from record unid to DevStateRecord, filled by one query at construction
 * and patched afterwards. onDbChanges and onDevStateRecords drop the affected entries and query
 * them again in a short session of their own. getAll filters the map against a
 * GeneralDevRestriction without touching the database. Every access to the map holds its monitor,
 * while the queries run outside it; canEvaluate tells callers whether getAll can judge a
 * restriction at all.
 */
package z9.db;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import z9.meta.ObjectModel;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.state.DevStateRecord;

/**
 * Every DevStateRecord, with its device, held in memory: filled from the database at start and
 * kept up to date with the committed changes of DevStateRecords and devices.
 */
public class DevStateRecordCache {

	private final DbMgr dbMgr;
	/**
	 * A TreeMap, so getAll returns records in unid order. Guarded by its own monitor.
	 */
	private final Map<Integer, DevStateRecord> records = new TreeMap<>();

	public DevStateRecordCache(DbMgr dbMgr) {
		this.dbMgr = dbMgr;
		load(null);
	}

	@SuppressWarnings("unchecked")
	private void load(@CheckForNull Criterion criterion) {
		try (Session session = dbMgr.openSession()) {
			// The device is fetched by a join, so it comes with each record in the same query and
			// is there after the session closes.
			final org.hibernate.Criteria criteria = session.createCriteria(DevStateRecord.class).setFetchMode("dev", FetchMode.JOIN);
			if (criterion != null) {
				criteria.add(criterion);
			}
			// The query runs outside the lock and only the puts are synchronized; a put replaces
			// any entry with the same unid.
			final List<DevStateRecord> loaded = criteria.list();
			synchronized (records) {
				for (DevStateRecord r : loaded) {
					records.put(r.getUnid(), r);
				}
			}
		}
	}

	/**
	 * True when the restriction restricts only by device, device type, sub-type, module or use.
	 */
	public static boolean canEvaluate(@CheckForNull GeneralDevRestriction r) {
		// matches never looks at zone, location or node parts, so any non-empty one of them means
		// the cache cannot answer for the restriction.
		return (r == null) || (r.getZoneTypeRestriction().isEmpty() && r.getLocRestriction().isEmpty() && r.getNodeRestriction().isEmpty());
	}

	/**
	 * The records (by unid) of the devices the restriction lets through; null lets all through.
	 */
	public List<DevStateRecord> getAll(@CheckForNull GeneralDevRestriction r) {
		final List<DevStateRecord> result = new ArrayList<>();
		synchronized (records) {
			for (DevStateRecord record : records.values()) {
				// Records without a device pass only when r is null. deProxy gives the real
				// subclass, so the instanceof tests in matches see the device's type.
				if ((r == null) || ((record.getDev() != null) && matches(r, (Dev) ObjectModel.deProxy(record.getDev())))) {
					result.add(record);
				}
			}
		}
		return result;
	}

	static boolean matches(GeneralDevRestriction r, Dev dev) {
		final List<Integer> devUnids = new ArrayList<>();
		r.getSpecificDevRestriction().getDevs().forEach(d -> devUnids.add(d.getUnid()));
		DevType devType = null;
		// Keeps the last DevType whose class the device is an instance of. When none matches,
		// devType stays null, and a non-empty type part then lets the device through only when
		// inverted.
		for (DevType t : DevType.values()) {
			devType = DbFacade.devClass(t).isInstance(dev) ? t : devType;
		}
		return matches(r.getSpecificDevRestriction().isEmpty(), devUnids, r.getSpecificDevRestriction().getInvert(), dev.getUnid())
				&& matches(r.getDevTypeRestriction().isEmpty(), r.getDevTypeRestriction().getDevTypes(), r.getDevTypeRestriction().getInvert(), devType)
				&& matches(r.getDevSubTypeRestriction().isEmpty(), r.getDevSubTypeRestriction().getDevSubTypes(), r.getDevSubTypeRestriction().getInvert(), dev.getDevSubType())
				&& matches(r.getDevModRestriction().isEmpty(), r.getDevModRestriction().getDevMods(), r.getDevModRestriction().getInvert(), dev.getDevMod())
				&& matches(r.getDevUseRestriction().isEmpty(), r.getDevUseRestriction().getDevUses(), r.getDevUseRestriction().getInvert(), dev.getDevUse());
	}

	private static boolean matches(boolean empty, Collection<?> values, boolean invert, Object value) {
		// An empty part lets everything through; otherwise invert flips membership. Example:
		// values {5}, invert true, value 5 gives true != true, which is false, so device 5 is
		// excluded.
		return empty || (values.contains(value) != invert);
	}

	/**
	 * Reloads the records the changes touch: changed records, and the records of changed devices.
	 */
	public void onDbChanges(List<DbChange> dbChanges) {
		for (DbChange c : dbChanges) {
			// Dev subclasses count too, since a changed device changes the records that carry it.
			if ((c.clazz == DevStateRecord.class) || Dev.class.isAssignableFrom(c.clazz)) {
				// For a delete the matching records are only removed. For other ops they are
				// removed, then loaded again by record unid or by device unid.
				reload(c.clazz == DevStateRecord.class, c.unid, c.op == DbChangeOp.DELETE);
			}
		}
	}

	/**
	 * Reloads the records of the devices whose state another task changed.
	 */
	public void onDevStateRecords(Collection<Integer> devUnids) {
		for (Integer devUnid : devUnids) {
			// Never treated as deleted, so the device's records are always queried again.
			reload(false, devUnid, false);
		}
	}

	private void reload(boolean ofRecord, Integer unid, boolean deleted) {
		synchronized (records) {
			// Removal and the following load are separate steps, so a getAll running between them
			// misses these records briefly.
			records.values().removeIf(r -> ofRecord ? r.getUnid().equals(unid) : ((r.getDev() != null) && r.getDev().getUnid().equals(unid)));
		}
		if (!deleted) {
			load(Restrictions.eq(ofRecord ? "unid" : "dev.unid", unid));
		}
	}
}
