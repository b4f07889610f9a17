/*
 * Gathers the database helpers that drivers and handlers share. Instance methods reach the
 * database through daemonGlobals.dbMgr on every call and log through the logger they were given.
 * The static methods work on a session that the caller opens and owns. Evts are saved either in a
 * session and transaction of their own, after which the DriverCoordinator is told, or inside the
 * caller's transaction. Collation names found for sort languages are cached in one static map
 * shared by every instance and thread.
 */
package z9.db;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Transient;

import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StringType;
import org.joda.time.DateTime;

import z9.daemon.Z9DaemonGlobals;
import z9.meta.PropertyMeta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.meta.ClassMeta;
import z9.meta.annotations.SerializationTransient;
import z9.om.Account;
import z9.om.AccountLicense;
import z9.om.ChangeTracked;
import z9.om.Uuidable;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.PrivType;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.DevState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Camera;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.NodeDev;
import z9.om.dev.types.VMS;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncState;
import z9.util.Logging;

/**
 * A driver's or handler's access to the database: sessions and transactions, queries, and the
 * properties set on every object saved.
 */
public class DbFacade {

	private final Logger logger;
	/**
	 * getDbMgr reads dbMgr through this on every call, so the DbMgr that RestartDaemonTask swaps
	 * in is picked up.
	 */
	private final Z9DaemonGlobals daemonGlobals;

	/**
	 * Each language's collation, or "" where the database has none; looked up once.
	 */
	private static final Map<String, String> collations = new HashMap<>();

	public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
		this.logger = logger;
		this.daemonGlobals = daemonGlobals;
	}

	/**
	 * Null when the daemon runs without a database.
	 */
	public DbMgr getDbMgr() {
		return daemonGlobals.dbMgr;
	}

	public Session openSession() {
		return getDbMgr().openSession();
	}

	public void closeSession(@CheckForNull Session session) {
		closeSession(logger, session);
	}

	/**
	 * Rolls back a transaction left open, then closes the session; errors are logged.
	 */
	public static void closeSession(Logger logger, @CheckForNull Session session) {
		// A null or already closed session is a no-op, so this can run in a finally block whatever
		// happened before.
		if ((session == null) || !session.isOpen()) {
			return;
		}
		try {
			// Rolls back first, so an unfinished transaction's writes are dropped. The separate
			// try blocks mean a failed rollback still lets the close go ahead.
			if (transactionActive(session)) {
				session.getTransaction().rollback();
			}
		} catch (RuntimeException e) {
			logger.warn("closeSession: rollback failed: " + e, e);
		}
		try {
			session.close();
		} catch (RuntimeException e) {
			logger.warn("closeSession: " + e, e);
		}
	}

	public static boolean transactionActive(Session session) {
		return session.getTransaction().isActive();
	}

	public static void beginTransactionIfNotActive(Session session) {
		if (!transactionActive(session)) {
			session.beginTransaction();
		}
	}

	/**
	 * Flushes first, so pending writes go out before the commit even when the session's flush mode
	 * would not flush on commit.
	 */
	public static void flushAndCommit(Session session) {
		session.flush();
		session.getTransaction().commit();
	}

	/**
	 * A no-op when there is no active transaction, for example after the caller has already
	 * committed.
	 */
	public static void flushAndCommitIfTransactionActive(Session session) {
		if (transactionActive(session)) {
			flushAndCommit(session);
		}
	}

	/**
	 * Wrapping in CriteriaBuilder gives restrictions the component association aliasing.
	 */
	public static CriteriaBuilder createCriteriaBuilder(Session session, Class<?> cls) {
		return new CriteriaBuilder(session.createCriteria(cls));
	}

	/**
	 * Returns the same Criteria, so the call can be chained.
	 */
	public static Criteria orderByUnidAsc(Criteria criteria) {
		return criteria.addOrder(Order.asc("unid"));
	}

	@CheckForNull
	public static <T> T findByUuid(Session session, Class<T> cls, String uuid) {
		// Null when no row has the uuid. uniqueResult throws NonUniqueResultException when several
		// rows share it.
		return cls.cast(session.createCriteria(cls).add(Restrictions.eq("uuid", uuid)).uniqueResult());
	}

	@CheckForNull
	public static <T> T findByTag(Session session, Class<T> cls, String tag) {
		// Null when no row has the tag. uniqueResult throws NonUniqueResultException when several
		// rows share it.
		return cls.cast(session.createCriteria(cls).add(Restrictions.eq("tag", tag)).uniqueResult());
	}

	/**
	 * The collation that sorts a text property in the given language, or null for the database's
	 * default order (any other property, no language, or no such collation).
	 */
	@CheckForNull
	public static String collation(Class<?> cls, String property, Session session, @CheckForNull String language) {
		// Lets only letters, underscores and hyphens through, for example en_US. Anything else
		// falls back to the default order before a lookup is made.
		if ((language == null) || !language.matches("[A-Za-z_-]+")) {
			return null;
		}
		try {
			// Only properties whose Hibernate type is StringType get a collation. An unknown class
			// or property throws a RuntimeException, which also gives null.
			if (!(session.getSessionFactory().getClassMetadata(cls).getPropertyType(property) instanceof StringType)) {
				return null;
			}
		} catch (RuntimeException e) {
			return null;
		}
		// The cache is static and shared by all threads, so every read and write holds its lock.
		synchronized (collations) {
			String c = collations.get(language);
			if (c == null) {
				// Looks the name up in PostgreSQL's pg_collation, with underscores turned into
				// hyphens and the ICU suffix added. For example, en_US is looked up as
				// en-US-x-icu.
				final Object found = session.createNativeQuery("select collname from pg_collation where collname = :name")
						.setParameter("name", language.replace('_', '-') + "-x-icu").uniqueResult();
				// An empty string records that the collation is missing, so later calls skip the
				// query. Entries are never removed, so a collation added to the database later is
				// seen only by a new JVM.
				c = (found == null) ? "" : found.toString();
				collations.put(language, c);
			}
			return c.isEmpty() ? null : c;
		}
	}

	/**
	 * Orders by the property, in the given collation when there is one.
	 */
	public static Order order(String property, boolean asc, @CheckForNull String collation) {
		if (collation == null) {
			return asc ? Order.asc(property) : Order.desc(property);
		}
		// Overrides only the SQL, putting a quoted collate clause after each column.
		return new Order(property, asc) {
			@Override
			public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
				final StringBuilder result = new StringBuilder();
				// A property mapped to two columns gives, for example: a collate "en-US-x-icu"
				// asc, b collate "en-US-x-icu" asc.
				for (String column : criteriaQuery.getColumnsUsingProjection(criteria, property)) {
					result.append((result.length() == 0) ? "" : ", ").append(column).append(" collate \"").append(collation).append(asc ? "\" asc" : "\" desc");
				}
				return result.toString();
			}
		};
	}

	/**
	 * Gives a new object the UUID it lacks, and a cred holder whose name is set automatically its
	 * first and last name.
	 */
	public static void setAutoProperties(Object o) {
		// Only a missing UUID is set; an existing one is kept.
		if ((o instanceof Uuidable) && (((Uuidable) o).getUuid() == null)) {
			((Uuidable) o).setUuid(UUID.randomUUID().toString());
		}
		// A null autoSetName counts as false.
		if ((o instanceof CredHolder) && Boolean.TRUE.equals(((CredHolder) o).getAutoSetName())) {
			final CredHolder h = (CredHolder) o;
			// For example, first name Ann with a null last name gives "Ann", and both null gives
			// "".
			h.setName(((h.getFirst() == null ? "" : h.getFirst()) + " " + (h.getLast() == null ? "" : h.getLast())).trim());
		}
	}

	/**
	 * The account's AccountLicense (the first by unid), read with its grants in a session of its
	 * own from the database opened last; null if it has none.
	 */
	@CheckForNull
	public static AccountLicense getAccountLicense(Account account) {
		// DbMgr.opened() is static, so this needs no DbFacade or globals.
		final DbMgr dbMgr = DbMgr.opened();
		if (dbMgr == null) {
			throw new IllegalStateException("getAccountLicense: no database is open");
		}
		// The session closes on return. The license's collections are therefore initialised first,
		// since reading an uninitialised lazy collection after the close throws
		// LazyInitializationException.
		try (Session session = dbMgr.openSession()) {
			final AccountLicense result = getAccountLicense(session, account.getUnid());
			if (result != null) {
				Hibernate.initialize(result.getLicensedQuantities());
				Hibernate.initialize(result.getLicensedBooleanQuantifiables());
				Hibernate.initialize(result.getLicensedDevPlatforms());
			}
			return result;
		}
	}

	@CheckForNull
	public static AccountLicense getAccountLicense(Session session, EvtAccountRef evtAccountRef) {
		return getAccountLicense(session, evtAccountRef.getUnid());
	}

	@CheckForNull
	public static AccountLicense getAccountLicense(Session session, Integer accountUnid) {
		// Sorting by unid and keeping one row stops several licences for one account from making
		// uniqueResult throw.
		return (AccountLicense) session.createCriteria(AccountLicense.class).add(Restrictions.eq("account.unid", accountUnid))
				.addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult();
	}

	public static void setCreated(ChangeTracked o, Date date, String username) {
		o.setCreated(date);
		o.setCreatedBy(username);
	}

	public static void setLastModified(ChangeTracked o, Date date, String username) {
		o.setLastModified(date);
		o.setLastModifiedBy(username);
	}

	/**
	 * The deletion is the object's last change.
	 */
	public static void setDeleted(ChangeTracked o, Date date, String username) {
		setLastModified(o, date, username);
	}

	/**
	 * The destination's sync state, or null; NonUniqueResultException when there are several.
	 */
	@CheckForNull
	public static SyncState getSyncState(Session session, SyncDestinationType destinationType, String destinationId) {
		return (SyncState) session.createCriteria(SyncState.class)
				.add(Restrictions.eq("destinationType", destinationType))
				.add(Restrictions.eq("destinationId", destinationId))
				.uniqueResult();
	}

	/**
	 * Deletes every sync state of the destination with its elements; returns how many states.
	 */
	public static int deleteSyncStates(Session session, SyncDestinationType destinationType, String destinationId) {
		// Each state's elements are removed first, with a bulk HQL delete, and then the state is
		// deleted through the session.
		final List<?> states = session.createCriteria(SyncState.class)
				.add(Restrictions.eq("destinationType", destinationType))
				.add(Restrictions.eq("destinationId", destinationId))
				.list();
		for (Object state : states) {
			session.createQuery("delete from SyncStateElement where syncState = :state").setParameter("state", state).executeUpdate();
			session.delete(state);
		}
		// Counts the deleted states, not their elements.
		return states.size();
	}

	/**
	 * Same as deleteSyncStates, without the count.
	 */
	public static void clearSyncState(Session session, SyncDestinationType destinationType, String destinationId) {
		deleteSyncStates(session, destinationType, destinationId);
	}

	/**
	 * Deletes the sync states of devices that no longer exist; returns how many.
	 */
	public static int clearOrphanedSyncStates(Session session) {
		int result = 0;
		for (Object o : session.createCriteria(SyncState.class).add(Restrictions.eq("destinationType", SyncDestinationType.DEV)).list()) {
			final SyncState state = (SyncState) o;
			// A destination id must be all digits to be read as a Dev unid. For example, "12" with
			// no Dev 12 is deleted, and "abc" is always deleted.
			if (!state.getDestinationId().matches("\\d+") || (session.get(Dev.class, Integer.valueOf(state.getDestinationId())) == null)) {
				result += deleteSyncStates(session, SyncDestinationType.DEV, state.getDestinationId());
			}
		}
		return result;
	}

	public long rowCount(Session session, Class<?> cls) {
		// The row count projection returns a single Number, read here as a long.
		return ((Number) session.createCriteria(cls).setProjection(org.hibernate.criterion.Projections.rowCount()).uniqueResult()).longValue();
	}

	/**
	 * The installation's language: that of the first cred holder that has one (the install data
	 * gives the admin's), or null.
	 */
	@CheckForNull
	public String getLanguage(Session session) {
		// The projection returns only the language string of the lowest-unid cred holder that has
		// one.
		return (String) session.createCriteria(CredHolder.class).add(Restrictions.isNotNull("language")).addOrder(Order.asc("unid"))
				.setProjection(Projections.property("language")).setMaxResults(1).uniqueResult();
	}

	/**
	 * The unids of the cred templates that allow the privilege type.
	 */
	@SuppressWarnings("unchecked")
	public static List<Integer> credTemplateUnids(Session session, PrivType privType) {
		// APP maps to the app flag, and every other type maps to the door flag. For example,
		// PrivType.APP gives allowedPrivTypes.app.
		final String property = "allowedPrivTypes." + ((privType == PrivType.APP) ? "app" : "door");
		return session.createCriteria(CredTemplate.class).add(Restrictions.eq(property, true)).setProjection(Projections.id()).list();
	}

	/**
	 * Restricts creds to those made from one of the templates.
	 */
	public static void credTemplateCriteria(Criteria criteria, Collection<Integer> credTemplateUnids) {
		// An empty unid collection would give an empty in-list, so 1=0 is used instead and matches
		// no cred.
		criteria.add(credTemplateUnids.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in("credTemplate.unid", credTemplateUnids));
	}

	/**
	 * Restricts to the objects with q in one of their text properties (case ignored), or with q
	 * as their unid.
	 */
	public static void searchCriteria(Criteria criteria, Class<?> cls, String q) {
		final Disjunction any = Restrictions.disjunction();
		for (Method m : cls.getMethods()) {
			// Takes public no-argument getters that return String and carry neither Transient nor
			// SerializationTransient. For example, getLastName gives the property lastName.
			if (m.getName().startsWith("get") && (m.getParameterCount() == 0) && (m.getReturnType() == String.class) && !m.isAnnotationPresent(Transient.class)
					&& !m.isAnnotationPresent(SerializationTransient.class)) {
				// ilike with MatchMode.ANYWHERE matches q anywhere in the value, ignoring case.
				any.add(Restrictions.ilike(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), q, MatchMode.ANYWHERE));
			}
		}
		// At most nine digits, so Integer.valueOf cannot overflow. For example, q = "42" also
		// matches unid 42.
		if (q.trim().matches("\\d{1,9}")) {
			any.add(Restrictions.eq("unid", Integer.valueOf(q.trim())));
		}
		criteria.add(any);
	}

	/**
	 * The class of the devices of a type.
	 */
	public static Class<? extends Dev> devClass(DevType devType) {
		// Every DevType without its own case, including any added later, maps to VMS.
		switch (devType) {
			case NODE_DEV:
				return NodeDev.class;
			case IO_CONTROLLER:
				return Controller.class;
			case DOOR:
				return Door.class;
			case CRED_READER:
				return CredReader.class;
			case CONTROLLED_AREA:
				return ControlledArea.class;
			case CAMERA:
				return Camera.class;
			default:
				return VMS.class;
		}
	}

	/**
	 * Restricts DevStateRecords to those of devices of the type.
	 */
	public static void devTypeCriteria_DevStateRecord(CriteriaBuilder criteriaBuilder, DevType devType) {
		// A subquery selects the ids of that class's devices, and the record's dev must be among
		// them. It goes through the builder's add.
		criteriaBuilder.add(Subqueries.propertyIn("dev", DetachedCriteria.forClass(devClass(devType)).setProjection(Projections.id())));
	}

	/**
	 * Loads what the object refers to, so it can be read after its session is closed.
	 */
	public void fullyLoad(Object o) {
		// Initialises each property value one level deep. What those values refer to in turn is
		// not loaded.
		for (PropertyMeta pm : getDbMgr().getObjectModel().getForObj(o).getPropertyMetas()) {
			Hibernate.initialize(pm.get(o));
		}
	}

	/**
	 * Saves the evt built, in a session and transaction of its own; once committed, it goes to
	 * the drivers.
	 */
	public Evt saveEvt(String logPrefix, EvtBuilder evtBuilder) {
		final Evt evt = evtBuilder.getEvt();
		final Session session = openSession();
		try {
			beginTransactionIfNotActive(session);
			// One instant is used for both times, so an evt without a hardware time gets equal
			// hardware and database times.
			final DateTime now = new DateTime();
			if (evt.getHwDateTime() == null) {
				evt.setHwDateTime(now);
			}
			// Here the database time is always set to now, even if the builder set one.
			evt.setDbDateTime(now);
			setAutoProperties(evt);
			session.save(evt);
			flushAndCommit(session);
		} finally {
			// On failure the finally block rolls back and closes, the exception propagates, and
			// the drivers are not told.
			closeSession(session);
		}
		logger.info(logPrefix + "saveEvt: " + Logging.evtToString(evt));
		// Drivers hear of the evt only after its commit and after the session is closed.
		daemonGlobals.driverCoordinator.onEvts(List.of(evt));
		return evt;
	}

	/**
	 * Saves the evt built, in the session's transaction; it reaches the drivers once committed.
	 */
	public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
		return saveEvt(logPrefix, session, evtBuilder.getEvt());
	}

	/**
	 * Saves the evt, in the session's transaction; it reaches the drivers once committed. Its
	 * times default to now.
	 */
	public Evt saveEvt(String logPrefix, Session session, Evt evt) {
		// Unlike the variant that uses its own session, a database time already set is kept.
		final DateTime now = new DateTime();
		if (evt.getHwDateTime() == null) {
			evt.setHwDateTime(now);
		}
		if (evt.getDbDateTime() == null) {
			evt.setDbDateTime(now);
		}
		setAutoProperties(evt);
		// Only saved, not flushed or committed. The caller's transaction decides whether the evt
		// is written.
		session.save(evt);
		logger.info(logPrefix + "saveEvt: " + Logging.evtToString(evt));
		return evt;
	}

	@CheckForNull
	public CredStateRecord getCredStateRecord(Session session, Cred cred) {
		// setMaxResults(1) keeps several records from making uniqueResult throw. With no order
		// given, the database picks which record comes back.
		return (CredStateRecord) session.createCriteria(CredStateRecord.class).add(Restrictions.eq("cred", cred)).setMaxResults(1).uniqueResult();
	}

	@CheckForNull
	public CredHolderStateRecord getCredHolderStateRecord(Session session, CredHolder credHolder) {
		// setMaxResults(1) keeps several records from making uniqueResult throw. With no order
		// given, the database picks which record comes back.
		return (CredHolderStateRecord) session.createCriteria(CredHolderStateRecord.class).add(Restrictions.eq("credHolder", credHolder)).setMaxResults(1).uniqueResult();
	}

	@CheckForNull
	public DevStateRecord getDevStateRecord(Session session, Dev dev) {
		// setMaxResults(1) keeps several records from making uniqueResult throw. With no order
		// given, the database picks which record comes back.
		return (DevStateRecord) session.createCriteria(DevStateRecord.class).add(Restrictions.eq("dev", dev)).setMaxResults(1).uniqueResult();
	}

	/**
	 * Sets the aspects of the device's state (creating its DevStateRecord if it has none) and
	 * gives the record a new tag.
	 */
	public DevStateRecord changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta... deltas) {
		DevStateRecord record = getDevStateRecord(session, dev);
		// A new record gets its UUID here, before any aspect is set.
		if (record == null) {
			record = new DevStateRecord();
			record.setDev(dev);
			setAutoProperties(record);
		}
		if (record.getDevState() == null) {
			record.setDevState(new DevState());
		}
		// Aspect names are looked up as properties of DevState in the object model.
		final ClassMeta<DevState> cm = getDbMgr().getObjectModel().getByPojoClass(DevState.class);
		for (DevAspectStateDelta delta : deltas) {
			final PropertyMeta pm = cm.getPropertyMeta(delta.aspect);
			// An unknown aspect throws before the save, but the deltas before it have already been
			// set on the in-memory state.
			if (pm == null) {
				throw new IllegalArgumentException("No aspect " + delta.aspect);
			}
			pm.set(record.getDevState(), delta.state);
		}
		// A new tag on every call, even with no deltas, so anything comparing tags sees a change.
		record.setTag(UUID.randomUUID().toString());
		// saveOrUpdate inserts a new record and updates an existing one. Committing is left to the
		// caller.
		session.saveOrUpdate(record);
		logger.info(logPrefix + Logging.logPrefix(dev) + "changeDevAspectState: " + List.of(deltas));
		return record;
	}
}
