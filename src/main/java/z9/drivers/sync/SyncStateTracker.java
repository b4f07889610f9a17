package z9.drivers.sync;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncState;
import z9.om.sync.SyncStateElement;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.ControllerRef;
import z9.xml.DevRef;

/**
 * Tracks one {@link SyncState} (that is the state of a remote system).
 * <p>
 * Also allows viewing the data by {@link SyncObjType} and applying {@link SyncUpdateSpec} actions.
 */
@Obfuscate
public class SyncStateTracker implements Serializable {

    // This class is serializable because the only non-serializable field
    // {@link #syncState} is transient.
    private static final long serialVersionUID = -1959546940712606713L;

    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            SyncStateTracker.class, "z9.drivers.sync", "SyncStateTracker");

    /**
     * Limit signalling query took very long.
     */
    private static final long SLOW_QUERY_LOG_MILLIS = 5000;

    /**
     * Passing null for the account or dev platform disables that filter; these constants name that
     * case.
     */
    public static final Integer NO_ACCOUNT_FILTER = null;
    public static final DevPlatform NO_DEV_PLATFORM_FILTER = null;

    private final SyncDestinationType destinationType;
    private final String destinationId;

    private final Integer accountUnid;
    private final DevPlatform devPlatform;

    private final String logPrefix;

    /**
     * Null until open() finds or creates the SyncState; checkOpen rejects use before that.
     */
    private Integer syncStateUnid;

    // not serialized - reloaded by checkOpen() from syncStateUnid.
    private transient SyncState syncState;

    /**
     * objUnid of the sentinel element that stores the EVT cursor.
     */
    public static final int EVT_CURSOR_SENTINEL_OBJ_UNID = -1;

    public SyncStateTracker(
            @NonNull final Dev dev,
            @CheckForNull final DevPlatform devPlatform) {
        // A Dev with no account gives a null accountUnid, which means no account filtering.
        this(SyncDestinationType.DEV, String.valueOf(dev.getUnid()),
                dev.getAccount() == null ? null : dev.getAccount().getUnid(),
                devPlatform, logPrefix(dev));
    }

    public SyncStateTracker(
            @NonNull final DevRef dev,
            @CheckForNull final Integer accountUnid,
            @CheckForNull final DevPlatform devPlatform) {
        this(SyncDestinationType.DEV, String.valueOf(dev.getUnid()), accountUnid, devPlatform, logPrefix(dev));
    }

    public SyncStateTracker(
            @NonNull final ControllerRef dev,
            @CheckForNull final Integer accountUnid,
            @CheckForNull final DevPlatform devPlatform) {
        this(SyncDestinationType.DEV, String.valueOf(dev.getUnid()), accountUnid, devPlatform, logPrefix(dev));
    }

    public SyncStateTracker(
            @NonNull final SyncDestinationType destinationType,
            @NonNull final String destinationId,
            @CheckForNull final Integer accountUnid,
            @CheckForNull final DevPlatform devPlatform) {
        this(destinationType, destinationId, accountUnid, devPlatform, logPrefix(destinationType, destinationId));
    }

    public SyncStateTracker(
            @NonNull final SyncDestinationType destinationType,
            @NonNull final String destinationId,
            @CheckForNull final Integer accountUnid,
            @CheckForNull final DevPlatform devPlatform,
            @NonNull final String logPrefix) {
        // Only destinationType and destinationId identify the SyncState. The account and dev
        // platform are query filters, so trackers with different filters for the same destination
        // share one SyncState and its elements.
        this.destinationType = destinationType;
        this.destinationId = destinationId;
        this.accountUnid = accountUnid;
        this.devPlatform = devPlatform;
        this.logPrefix = logPrefix;
    }

    /**
     * Goes through DevRef so the prefix looks the same as for trackers built from a DevRef.
     */
    @NonNull
    static String logPrefix(@NonNull final Dev dev) {
        return logPrefix(new DevRef(dev));
    }

    @NonNull
    static String logPrefix(@NonNull final DevRef devRef) {
        return "[" + devRef + "] ";
    }

    @NonNull
    static String logPrefix(@NonNull final ControllerRef devRef) {
        return "[" + devRef + "] ";
    }

    @NonNull
    static String logPrefix(@NonNull final SyncDestinationType destinationType,
        @NonNull final String destinationId) {
        return "[" + destinationType + " - " + destinationId + "] ";
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    /**
     * Get or create the matching SyncState in the given session.
     *
     * @param session session
     * @return true if the SyncState was created
     */
    public boolean open(@NonNull final Session session) {
        // note that this only creates the SyncState object in the session,
        // it is not flushed nor committed.
        return getOrCreateSyncState(session);
    }

    /**
     * Commits only when a new SyncState was created. The session is closed in every case,
     * including when the commit throws.
     */
    public void open(@NonNull final DbFacade dbFacade) {
        final Session session = dbFacade.openSession();
        try {
            if (open(session)) {
                DbFacade.flushAndCommit(session);
            }

        } finally {
            dbFacade.closeSession(session);
        }
    }

    /**
     * Requires open() to have run, since only that sets syncStateUnid. After deserialization the
     * transient syncState is null and is reloaded here from the unid.
     */
    private void checkOpen(@NonNull final Session session) {
        if (syncStateUnid == null) {
            throw new IllegalStateException("Not open");
        }
        if (syncState == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(logPrefix + "syncState is null, reloading with "
                        + "unid=" + syncStateUnid);
            }
            syncState = session.load(SyncState.class, syncStateUnid);
        }
    }

    /**
     * Get corresponding SyncState if it exists
     *
     * @param session session
     * @return corresponding SyncState if it exists
     * or null.
     */
    @CheckForNull
    private SyncState getSyncState(@NonNull final Session session) {
        // The cached instance is returned without another query. A NonUniqueResultException from
        // the lookup is left to getOrCreateSyncState to handle.
        if (syncState != null) {
            return syncState;
        }
        syncState = DbFacade.getSyncState(session, destinationType, destinationId);
        syncStateUnid = syncState == null ? null : syncState.getUnid();
        return syncState;
    }

    /**
     * Get or create matching SyncState.
     *
     * @param session session
     * @return true if created, false if already existing.
     */
    private boolean getOrCreateSyncState(@NonNull final Session session) {
        // If duplicate SyncStates exist, all of them are deleted and a fresh, empty one is
        // created. Every object of every type then shows up again as an insert.
        boolean deleteBecauseNonUnique = false;

        try {
            final SyncState result = getSyncState(session);
            if (result != null) {
                return false;
            }

        } catch (final NonUniqueResultException e) {
            logger.warn(logPrefix + "getOrCreateSyncState: multiple SyncState found for "
                    + "destinationType=" + destinationType
                    + ", destinationId=" + destinationId + ": " + e);
            deleteBecauseNonUnique = true;
        }

        // Create a new SyncState in the current transaction, removing duplicates first.
        DbFacade.beginTransactionIfNotActive(session);
        if (deleteBecauseNonUnique) {
            logger.warn(logPrefix + "getOrCreateSyncState: deleting all SyncState for "
                    + "destinationType=" + destinationType
                    + ", destinationId=" + destinationId);
            final int deleted = DbFacade.deleteSyncStates(session,
                    destinationType, destinationId);
            logger.warn(logPrefix + "getOrCreateSyncState: deleted " + deleted + " SyncState");
        }
        final SyncState result = new SyncState();
        result.setDestinationType(destinationType);
        result.setDestinationId(destinationId);
        session.save(result);
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getOrCreateSyncState: created SyncState with unid=" + result.getUnid());
        }
        this.syncState = result;
        // session.save assigns the identifier, so the unid is available here even though nothing
        // has been flushed yet.
        this.syncStateUnid = result.getUnid();
        return true;
    }

    /**
     * Whether tracked state is empty, i.e. contains no {@link SyncStateElement}.
     *
     * @param session session
     * @return whether tracked state is empty.
     */
    public boolean isEmpty(@NonNull final Session session) {
        checkOpen(session);

        // The row count comes back as a single row; it is read through Number rather than a
        // specific numeric type. Children and the EVT cursor sentinel count too, so a tracker
        // holding only a cursor is not empty.
        final long objCount = ((Number) session.createCriteria(SyncStateElement.class)
                .createCriteria("syncState").add(Restrictions.eq("unid", syncStateUnid))
                .setMaxResults(1).setProjection(Projections.rowCount())
                .uniqueResult()).longValue();
        return objCount == 0;
    }

    private <T> T timed(
            @NonNull final String what,
            @NonNull final SyncObjType objType,
            @NonNull final Supplier<T> query) {
        final long startMillis = System.currentTimeMillis();
        final T result = query.get();
        final long elapsedMillis = System.currentTimeMillis() - startMillis;
        // Queries taking 5000 ms or more are logged as warnings regardless of the log level;
        // faster ones only at debug.
        if (elapsedMillis >= SLOW_QUERY_LOG_MILLIS) {
            logger.warn(logPrefix + what
                    + ": objType=" + objType + " took " + elapsedMillis + "ms");
        } else if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + what
                    + ": objType=" + objType + " took " + elapsedMillis + "ms");
        }
        return result;
    }

    /**
     * Whether the object has an account link.
     *
     * @param objType object type
     * @return whether the object has an account link
     */
    private static boolean isAccountLinked(@NonNull final SyncObjType objType) {
        // These three types are never account filtered, even if their domain class implements
        // AccountLinked.
        switch (objType) {
            case NODE:
            case SUPERVISION:
            case KEY_MAP:
                return false;
            default:
                return AccountLinked.class.isAssignableFrom(objType.domainClass);
        }
    }

    /**
     * Whether the object has a DevPlatform.
     *
     * @param objType object type
     * @return whether the object has a DevPlatform
     */
    private static boolean hasDevPlatform(@NonNull final SyncObjType objType) {
        return objType == SyncObjType.DEV;
    }

    /**
     * Whether the object has an account link and an account filter
     * was specified.
     *
     * @param objType object type
     * @return whether to filter by account
     */
    private boolean filterByAccount(@NonNull final SyncObjType objType) {
        if (accountUnid != null && isAccountLinked(objType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether the object has a Dev Platform and a dev platform filter
     * was specified.
     *
     * @param objType object type
     * @return whether to filter by dev platform
     */
    private boolean filterByDevPlatform(@NonNull final SyncObjType objType) {
        if (devPlatform != null && hasDevPlatform(objType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the same three types that isAccountLinked excludes from account filtering.
     */
    private static boolean nullAccountMeansAllAccounts(
            @NonNull final SyncObjType objType) {
        switch (objType) {
            case NODE:
            case SUPERVISION:
            case KEY_MAP:
                return true;
            default:
                return false;
        }
    }

    private String filterClause(
            @NonNull final SyncObjType objType,
            final String prefix,
            final String variable,
            final AtomicInteger variablePosition) {
        if (!filterByAccount(objType)) {
            if (!filterByDevPlatform(objType)) {
                return "";
            } else {
                return devPlatformFilterClause(objType, prefix, variable, variablePosition);
            }
        } else {
            if (!filterByDevPlatform(objType)) {
                return accountFilterClause(objType, prefix, variable, variablePosition);
            } else {
                // The sub-clauses get an empty prefix so that " and " appears once in front of the
                // pair. The account clause is built before the dev platform clause, which fixes
                // the placeholder order the callers bind in.
                return prefix
                        + accountFilterClause(objType, "", variable, variablePosition)
                        + " and "
                        + devPlatformFilterClause(objType, "", variable, variablePosition);
            }
        }
    }

    private String accountFilterClause(
            @NonNull final SyncObjType objType,
            final String prefix,
            final String variable,
            final AtomicInteger variablePosition) {
        if (!filterByAccount(objType)) {
            return "";
        }
        if (nullAccountMeansAllAccounts(objType)) {
            return prefix + "(" + variable + ".account.unid is null "
                    + "or " + variable + ".account.unid=?" + (variablePosition.getAndIncrement()) + ")";
        } else {
            return prefix + variable + ".account.unid=?" + (variablePosition.getAndIncrement());
        }
    }

    private String devPlatformFilterClause(
            @NonNull final SyncObjType objType,
            final String prefix,
            final String variable,
            final AtomicInteger variablePosition) {
        if (!filterByDevPlatform(objType)) {
            return "";
        }
        return prefix + variable + ".devPlatform=?"
                + (variablePosition.getAndIncrement());
    }

    /**
     * Get sync'd objects that should be updated, by comparing versions.
     * <p>
     * Corresponding (= enclosing) {@link SyncStateElement} will show up in the result.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_ToUpdate(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        checkOpen(session);

        // Single query joining the elements with their objects, selecting
        // those whose object version is newer than the recorded one.
        final AtomicInteger variablePosition = new AtomicInteger(2);
        // objType and devPlatform are bound by ordinal. Reordering the constants of SyncObjType or
        // DevPlatform changes which stored rows these queries match.
        final Query q = session.createQuery(String.format(
                "from %s as syncStateElement, %s as o where "
                        + "syncStateElement.parent is null and "
                        + "syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and "
                        + "o.unid = syncStateElement.objUnid and "
                        + "o.version > syncStateElement.objVersion%s",
                SyncStateElement.class.getSimpleName(),
                objType.domainClass.getSimpleName(),
                filterClause(objType, " and ", "o", variablePosition)
        )).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());

        // Binding must follow the exact order filterClause emitted its placeholders: account
        // first, then dev platform, starting at ?2. With both filters active the query holds
        // account.unid=?2 and devPlatform=?3. Reordering either side without the other binds the
        // account unid to the platform slot.
        int nextPosition = 2;
        if (filterByAccount(objType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(objType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToUpdate: objType=" + objType
                    + " syncStateUnid=" + syncStateUnid
                    + " query: " + q.getQueryString());
        }

        final List list = timed("getSyncStateElements_ToUpdate", objType,
                () -> q.list());

        final List<SyncStateElement> result = fromSyncStateElementQueryResult(list,
                "getSyncStateElements_ToUpdate");

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToUpdate: objType=" + objType
                    + " found " + result.size() + " elements to update");
        }
        return result;
    }

    /**
     * Get sync'd objects that should have been updated, because their linked
     * objects have been updated.
     *
     * @param session session
     * @param mainObjType main object type to return
     * @param linkedObjType linked object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_ToUpdate_ByLinked_ToUpdate(
            @NonNull final Session session,
            @NonNull final SyncObjType mainObjType,
            @NonNull final SyncObjType linkedObjType,
            final int maxResults) {
        checkOpen(session);

        // Subquery with select distinct, so that a parent with several
        // updated linked children shows up only once.
        final AtomicInteger variablePosition = new AtomicInteger(3);
        final Query q = session.createQuery(String.format(
                "from %s as r where r.unid in "
                        + "(select distinct(parent.unid) from "
                        + "%s as syncStateElement, %s as parent, %s as linkedObj, %s as parentObj where "
                        + "syncStateElement.parent=parent.unid and "
                        + "syncStateElement.syncState.unid=?0 and "
                        + "parent.objType=?1 and "
                        + "syncStateElement.objType=?2 and "
                        + "linkedObj.unid=syncStateElement.objUnid and "
                        + "linkedObj.version > syncStateElement.objVersion and "
                        + "parentObj.unid=parent.objUnid"
                        + "%s%s)",
                SyncStateElement.class.getSimpleName(),
                SyncStateElement.class.getSimpleName(),
                SyncStateElement.class.getSimpleName(),
                linkedObjType.domainClass.getSimpleName(),
                mainObjType.domainClass.getSimpleName(),
                filterClause(linkedObjType, " and ", "linkedObj", variablePosition),
                filterClause(mainObjType, " and ", "parentObj", variablePosition)
        )).setInteger(0, syncStateUnid)
                .setInteger(1, mainObjType.ordinal())
                .setInteger(2, linkedObjType.ordinal());

        // The linked filter was formatted before the main filter, so its placeholders come first.
        // With all four filters active the positions are ?3 linked account, ?4 linked platform, ?5
        // main account, ?6 main platform. This sequence must stay in step with the two
        // filterClause calls above.
        int nextPosition = 3;
        if (filterByAccount(linkedObjType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(linkedObjType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (filterByAccount(mainObjType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(mainObjType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToUpdate_ByLinked_ToUpdate: query: " + q);
        }

        final List list = timed("getSyncStateElements_ToUpdate_ByLinked_ToUpdate", mainObjType,
                () -> q.list());

        return fromSyncStateElementQueryResult(list, "getSyncStateElements_ToUpdate_ByLinked_ToUpdate");
    }

    /**
     * Get sync'd objects that should be deleted, by comparing unids.
     * <p>
     * Corresponding (= enclosing) {@link SyncStateElement} will show up in the result.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_ToDelete(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        checkOpen(session);

        // Primary elements whose object no longer exists (or no longer passes the filters).
        final AtomicInteger variablePosition = new AtomicInteger(2);
        // An element counts as deleted when its object is missing or no longer passes the account
        // or platform filter. An object moved to another account is therefore reported as a
        // delete.
        final Query q = session.createQuery(String.format("from %s as syncStateElement where "
                        + "syncStateElement.parent is null and "
                        + "syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and "
                        + "not exists (select o.unid from %s as o where "
                        + "o.unid=syncStateElement.objUnid%s)",
                SyncStateElement.class.getSimpleName(),
                objType.domainClass.getSimpleName(),
                filterClause(objType, " and ", "o", variablePosition)
        )).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());

        int nextPosition = 2;
        if (filterByAccount(objType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(objType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToDelete: query: " + q);
        }

        final List list = timed("getSyncStateElements_ToDelete", objType,
                () -> q.list());

        return fromSyncStateElementQueryResult(list, "getSyncStateElements_ToDelete");
    }

    /**
     * Get sync'd objects that should be inserted, by cross-checking unids between
     * sync'd data and existence of {@link SyncStateElement}.
     * <p>
     * Corresponding (= enclosing) {@link SyncStateElement} will <b>not</b> show up in the result
     * because it does not yet exist.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_ToInsert(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        checkOpen(session);

        // Select all objects of this type that have no corresponding primary SyncStateElement.
        final AtomicInteger variablePosition = new AtomicInteger(2);
        // Returns only transient elements built below. They carry no syncState and no objVersion
        // and are not saved; an UPDATE spec is what persists them.
        final Query q = session.createQuery(String.format("from %s as o where "
                        + "not exists (select syncStateElement.unid from %s syncStateElement where "
                        + "syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "syncStateElement.objType=?1 and "
                        + "syncStateElement.objUnid=o.unid)%s",
                objType.domainClass.getSimpleName(),
                SyncStateElement.class.getSimpleName(),
                filterClause(objType, " and ", "o", variablePosition)
        )).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());

        int nextPosition = 2;
        if (filterByAccount(objType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(objType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToInsert: query: " + q);
        }

        final List list = timed("getSyncStateElements_ToInsert", objType,
                () -> q.list());

        // Build transient elements describing the objects to insert.
        final List<SyncStateElement> result = new ArrayList<>();
        for (final Object o : list) {
            final SyncStateElement e = new SyncStateElement();
            e.setObjType(objType);
            e.setObjUnid(((IntUnique) o).getUnid());
            if (o instanceof Taggable) {
                e.setObjTag(((Taggable) o).getTag());
            }
            // objVersion is not set here.

            result.add(e);

            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "getSyncStateElements_ToInsert: "
                        + Logging.syncStateElementToString(e));
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_ToInsert result size: " + result.size());
        }
        return result;
    }

    /**
     * Get sync'd objects that should NOT be updated because there was no change in versions.
     * <p>
     * Corresponding (= enclosing) {@link SyncStateElement} will show up in the result.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_NoChange(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        checkOpen(session);

        final AtomicInteger variablePosition = new AtomicInteger(2);
        final Query q = session.createQuery(String.format("from %s as syncStateElement, %s as o where "
                        + "syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and o.unid = syncStateElement.objUnid and o.version = syncStateElement.objVersion%s",
                SyncStateElement.class.getSimpleName(),
                objType.domainClass.getSimpleName(),
                filterClause(objType, " and ", "o", variablePosition)
        )).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());

        int nextPosition = 2;
        if (filterByAccount(objType)) {
            q.setInteger(nextPosition++, accountUnid);
        }
        if (filterByDevPlatform(objType)) {
            q.setInteger(nextPosition++, devPlatform.ordinal());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_NoChange: query: " + q);
        }
        final List list = q.list();

        return fromSyncStateElementQueryResult(list, "getSyncStateElements_NoChange");
    }

    /**
     * Get primary {@link SyncStateElement} having a remote tag.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_HavingRemoteTag(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        checkOpen(session);

        final Query q = session.createQuery(String.format("from %s as syncStateElement where "
                        + "syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and syncStateElement.remoteTag is not null",
                SyncStateElement.class.getSimpleName())).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_HavingRemoteTag: query: " + q);
        }
        final List list = q.list();

        return fromSyncStateElementQueryResult(list, "getSyncStateElements_HavingRemoteTag");
    }

    /**
     * Get {@link SyncStateElement} matching a remote tag, typically, this
     * is used when an object with {@code remoteTag} is found at the
     * remote location and we want to match it with the elements
     * that we know from before.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @param remoteTag remote tag
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_MatchingRemoteTag(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults,
            @NonNull final String remoteTag) {
        checkOpen(session);

        final Query q = session.createQuery(String.format(
                "from %s as syncStateElement where syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and syncStateElement.remoteTag=?2",
                SyncStateElement.class.getSimpleName())).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal()).setString(2, remoteTag);
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_MatchingRemoteTag: query: " + q);
        }

        final List list = q.list();
        return fromSyncStateElementQueryResult(list, "getSyncStateElements_MatchingRemoteTag");
    }

    /**
     * Get {@link SyncStateElement} matching a remote tag, typically, this
     * is used when an object with {@code remoteTag} is found at the
     * remote location and we want to match it with the elements
     * that we know from before.
     *
     * @param session session
     * @param objType object type to return
     * @param remoteTag remote tag
     * @return matching object
     */
    @CheckForNull
    public SyncStateElement getSyncStateElement_MatchingRemoteTag(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            @NonNull final String remoteTag) {
        final List<SyncStateElement> list = getSyncStateElements_MatchingRemoteTag(session,
                objType, 0, remoteTag);
        if (list.isEmpty()) {
            return null;
        } else {
            // When several elements match, the first is returned in whatever order the query
            // produced.
            if (list.size() > 1) {
                logger.warn(logPrefix
                        + "getSyncStateElement_MatchingRemoteTag: multiple SyncStateElement matching remoteTag: "
                        + remoteTag);
            }
            return list.get(0);
        }
    }

    /**
     * Get {@link SyncStateElement} matching a local object unid.
     *
     * @param session session
     * @param objType object type to return
     * @param maxResults max results
     * @param objUnid object unid
     * @return matching objects
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_MatchingObjUnid(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults,
            final int objUnid) {
        checkOpen(session);

        final Query q = session.createQuery(String.format(
                "from %s as syncStateElement where syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "objType=?1 and syncStateElement.objUnid=?2",
                SyncStateElement.class.getSimpleName())).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal()).setInteger(2, objUnid);
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_MatchingObjUnid: query: " + q);
        }

        final List list = q.list();
        return fromSyncStateElementQueryResult(list, "getSyncStateElements_MatchingObjUnid");
    }

    /**
     * Get {@link SyncStateElement} matching a local object unid.
     *
     * @param session session
     * @param objType object type
     * @param objUnid object unid
     * @return matching object
     */
    @CheckForNull
    public SyncStateElement getSyncStateElement_MatchingObjUnid(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int objUnid) {
        final List<SyncStateElement> list = getSyncStateElements_MatchingObjUnid(session,
                objType, 0, objUnid);
        if (list.isEmpty()) {
            return null;
        } else {
            if (list.size() > 1) {
                logger.warn(logPrefix
                        + "getSyncStateElement_MatchingRemoteTag: multiple SyncStateElement matching objUnid: "
                        + objUnid);
            }
            return list.get(0);
        }
    }

    /**
     * Get all {@link SyncStateElement} for a {@link SyncObjType}.
     *
     * @param session session
     * @param objType object type
     * @return all tracked {@link SyncStateElement} for an object type
     */
    @NonNull
    public List<SyncStateElement> getSyncStateElements_AllForType(
            @NonNull final Session session,
            @NonNull final SyncObjType objType) {
        checkOpen(session);

        final Query q = session.createQuery(String.format("from %s as syncStateElement where "
                        + "syncStateElement.parent is null and syncStateElement.syncState.unid=?0 and "
                        + "objType=?1",
                SyncStateElement.class.getSimpleName())).setInteger(0, syncStateUnid)
                .setInteger(1, objType.ordinal());

        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + "getSyncStateElements_AllForType: objType=" + objType
                    + " query: " + q.getQueryString());
        }

        final List list = q.list();
        return fromSyncStateElementQueryResult(list, "getSyncStateElements_AllForType");
    }

    /**
     * Get the primary {@link SyncStateElement} for an object, if any is tracked.
     *
     * @param session session
     * @param o object
     * @return matching {@link SyncStateElement} for object
     */
    @CheckForNull
    public SyncStateElement getPrimarySyncStateElement(
            @NonNull final Session session,
            @NonNull final IntUnique o) {
        return getPrimarySyncStateElement(session, SyncObjType.forObject(o), o.getUnid());
    }

    /**
     * Get the primary {@link SyncStateElement} for an object type and unid.
     * If several are found, all of them are deleted and null is returned.
     *
     * @param session session
     * @param objType object type
     * @param objUnid object unid
     * @return matching {@link SyncStateElement}, or null
     */
    public @CheckForNull
    SyncStateElement getPrimarySyncStateElement(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            @NonNull final Integer objUnid) {
        checkOpen(session);

        final Criteria c = session.createCriteria(SyncStateElement.class);
        c.add(Restrictions.eq("syncState.unid", syncStateUnid));
        c.add(Restrictions.eq("objType", objType));
        c.add(Restrictions.eq("objUnid", objUnid));
        // A primary element is one with no parent; children are matched only through their parent.
        c.add(Restrictions.isNull("parent")); // primary

        try {
            return timed("getPrimarySyncStateElement", objType, () -> (SyncStateElement) c.uniqueResult());

        } catch (final NonUniqueResultException e) {
            logger.warn(logPrefix + "getPrimarySyncStateElement: multiple SyncStateElement found for "
                    + "objType=" + objType
                    + ", objUnid=" + objUnid + ": " + e);

            logger.warn(logPrefix + "getPrimarySyncStateElement: deleting all SyncStateElement for "
                    + "syncStateUnid=" + syncStateUnid
                    + ", objType=" + objType
                    + ", objUnid=" + objUnid);
            int deleted = 0;

            // Criteria has no delete, so list and delete one by one
            final Criteria c1 = session.createCriteria(SyncStateElement.class);
            c1.add(Restrictions.eq("syncState.unid", syncStateUnid));
            c1.add(Restrictions.eq("objType", objType));
            c1.add(Restrictions.eq("objUnid", objUnid));
            c1.add(Restrictions.isNull("parent")); // primary

            // Deletes every primary duplicate for this object, not all but one, so the caller sees
            // null and starts over.
            final List<SyncStateElement> results = c1.list();
            for (final SyncStateElement e1 : results) {
                logger.info("getPrimarySyncStateElement: "
                        + "Deleting SyncStateElement "
                        + "syncStateUnid=" + syncStateUnid
                        + " objType=" + objType
                        + " objUnid=" + objUnid);
                session.delete(e1);
                deleted++;
            }

            logger.warn(logPrefix + "getPrimarySyncStateElement: deleted " + deleted + " SyncStateElement");
            return null;
        }
    }

    /**
     * Execute sync updates
     *
     * @param session session
     * @param specs spec
     */
    public void execute(@NonNull final Session session,
        @NonNull final Set<SyncUpdateSpec> specs) {
        // Specs run in the set's own iteration order. For a List, the overload below keeps caller
        // order, which matters when one object has both a DELETE and an UPDATE spec.
        for (final SyncUpdateSpec spec : specs) {
            execute(session, spec);
        }
    }

    public void execute(@NonNull final Session session,
        @NonNull final List<SyncUpdateSpec> specs) {
        for (final SyncUpdateSpec spec : specs) {
            execute(session, spec);
        }
    }

    /**
     * Execute sync updates
     *
     * @param session session
     * @param spec spec
     */
    public void execute(@NonNull final Session session,
        @NonNull final SyncUpdateSpec spec) {
        // Every type other than DELETE goes to executeUpdate, which rejects anything that is not
        // UPDATE.
        if (spec.syncType == SyncUpdateSpec.SyncType.DELETE) {
            executeDelete(session, spec);
        } else {
            executeUpdate(session, spec);
        }
    }

    /**
     * The objTag is copied only from UPDATE specs. A child spec of any other type therefore leaves
     * objTag unset on its new child. All other fields, including nulls, overwrite what the element
     * held before.
     */
    private static void apply(final SyncUpdateSpec spec, final SyncStateElement e) {
        e.setObjType(spec.objType);
        e.setObjUnid(spec.objUnid);
        if (spec.syncType == SyncUpdateSpec.SyncType.UPDATE) {
            // the object tag is only taken over from UPDATE specs
            e.setObjTag(spec.objTag);
        }
        e.setObjVersion(spec.objVersion);
        e.setRemoteTag(spec.remoteTag);
        e.setRemoteExtra(spec.remoteExtra);
    }

    private void executeUpdate(
            @NonNull final Session session,
            @NonNull final SyncUpdateSpec spec) {
        checkOpen(session);
        // Guards direct calls; apply relies on this to take over the objTag.
        if (spec.syncType != SyncUpdateSpec.SyncType.UPDATE) {
            throw new IllegalArgumentException("" + spec.syncType);
        }
        // When duplicates exist, getPrimarySyncStateElement deletes them all and returns null. An
        // update then recreates a single element from the spec.
        SyncStateElement e = getPrimarySyncStateElement(session, spec.objType, spec.objUnid);
        if (e == null) {
            e = new SyncStateElement();
            e.setSyncState(syncState);
            apply(spec, e);
            // Each child gets the same syncState as its parent. The linked-update query matches
            // children by syncState.unid, so a child without it would never trigger its parent.
            if (spec.children != null && !spec.children.isEmpty()) {
                for (final SyncUpdateSpec childSpec : spec.children) {
                    final SyncStateElement child = new SyncStateElement();
                    child.setSyncState(syncState);
                    apply(childSpec, child);
                    e.getChildren().add(child);
                    child.setParent(e);
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "executeUpdate: saving " + Logging.syncStateElementToString(e));
            }
            // An error is logged with the element and rethrown unchanged, so the caller's
            // transaction handling still applies.
            try {
                // children are saved before the parent
                for (final SyncStateElement child : e.getChildren()) {
                    session.save(child);
                }
                session.save(e);
            } catch (RuntimeException ex) {
                logger.warn(logPrefix + "executeUpdate: error saving " + Logging.syncStateElementToString(e) + ": " + ex);
                throw ex;
            }
        } else {
            apply(spec, e);
            // The existing children are dropped from the collection and rebuilt from the spec. A
            // spec with null or empty children leaves the element with none.
            e.getChildren().clear();
            if (spec.children != null && !spec.children.isEmpty()) {
                for (final SyncUpdateSpec childSpec : spec.children) {
                    final SyncStateElement child = new SyncStateElement();
                    child.setSyncState(syncState);
                    apply(childSpec, child);
                    e.getChildren().add(child);
                    child.setParent(e);
                }
            }

            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "executeUpdate: updating " + Logging.syncStateElementToString(e));
            }
            try {
                for (final SyncStateElement child : e.getChildren()) {
                    session.save(child);
                }
                session.update(e);
            } catch (RuntimeException ex) {
                logger.warn(logPrefix + "executeUpdate: error updating " + Logging.syncStateElementToString(e) + ": " + ex);
                throw ex;
            }
        }
    }

    private void executeDelete(
            @NonNull final Session session,
            @NonNull final SyncUpdateSpec spec) {
        checkOpen(session);
        if (spec.syncType != SyncUpdateSpec.SyncType.DELETE) {
            throw new IllegalArgumentException("" + spec.syncType);
        }
        // Duplicates are already deleted inside getPrimarySyncStateElement, which then returns
        // null. This path then logs "nothing to do" even though rows were removed.
        final SyncStateElement e = getPrimarySyncStateElement(session, spec.objType, spec.objUnid);
        if (e == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + String.format(
                        "executeDelete: nothing to do, not found (objType=%s objUnid=%s)",
                        spec.objType, spec.objUnid));
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "executeDelete: deleting " + Logging.syncStateElementToString(e));
            }
            session.delete(e);
        }
    }

    /**
     * Get all {@link SyncStateElement} that need processing: INSERT, UPDATE
     * and DELETE (in that order).
     * <p>
     * The sub-lists will always be present in the map, although empty.
     *
     * @param session session
     * @param objType object type
     * @param maxResults max total results across the 3 element lists (0 for no limit).
     * @return filtered results
     */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        final Map<SyncActionType, List<SyncStateElement>> result = new HashMap<>();
        // All three keys are filled up front so that an early return below still yields every key,
        // with an empty list for the queries that were skipped.
        result.put(SyncActionType.INSERT, new ArrayList<>()); // default value - will change below
        result.put(SyncActionType.UPDATE, new ArrayList<>());
        result.put(SyncActionType.DELETE, new ArrayList<>());

        // Order=insert, update, delete
        int maxCount = maxResults;

        final List<SyncStateElement> toInsert = getSyncStateElements_ToInsert(session, objType, maxCount);
        result.put(SyncActionType.INSERT, toInsert);
        if (logger.isDebugEnabled() && !toInsert.isEmpty()) {
            logger.debug("getSyncStateElements_ToProcess:"
                    + " objType=" + objType
                    + " toInsert=" + toInsert.size() + " elements: " + toInsert);
        }

        // maxCount is a budget shared across the three lists; 0 or less means no limit. Example:
        // maxResults 10 with 4 inserts leaves 6 for updates. If 6 or more updates are found, the
        // method returns before the delete query runs.
        if (maxCount > 0) { // stop once the limit is reached
            // When toInsert is empty the budget is unchanged, so updates get the whole remaining
            // limit.
            if (!toInsert.isEmpty()) {
                if (toInsert.size() >= maxCount) {
                    return result;
                }
                maxCount -= toInsert.size();
            }
        }

        final List<SyncStateElement> toUpdate = getSyncStateElements_ToUpdate(session, objType, maxCount);
        result.put(SyncActionType.UPDATE, toUpdate);
        if (logger.isDebugEnabled() && !toUpdate.isEmpty()) {
            logger.debug("getSyncStateElements_ToProcess:"
                    + " objType=" + objType
                    + " toUpdate=" + toUpdate.size() + " elements: " + toUpdate);
        }

        if (maxCount > 0) { // stop once the limit is reached
            if (!toUpdate.isEmpty()) {
                if (toUpdate.size() >= maxCount) {
                    return result;
                }
                maxCount -= toUpdate.size();
            }
        }

        final List<SyncStateElement> toDelete = getSyncStateElements_ToDelete(session, objType, maxCount);
        result.put(SyncActionType.DELETE, toDelete);
        if (logger.isDebugEnabled() && !toDelete.isEmpty()) {
            logger.debug("getSyncStateElements_ToProcess:"
                    + " objType=" + objType
                    + " toDelete=" + toDelete.size() + " elements: " + toDelete);
        }

        return result;
    }

    /**
     * A version of {@link #getSyncStateElements_ToProcess(Session, SyncObjType, int)}
     * where updates of linked child objects also cause an update of the main object.
     *
     * @param session session
     * @param objType object type
     * @param linkedObjType object type of linked children that trigger update
     * @param maxResults max results in lists
     * @return elements per action type
     */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            @NonNull final SyncObjType linkedObjType,
            final int maxResults) {
        return getSyncStateElements_ToProcess_WithLinked(session,
                objType, Collections.singleton(linkedObjType), maxResults);
    }

    /**
     * A version of {@link #getSyncStateElements_ToProcess(Session, SyncObjType, int)}
     * where updates of linked child objects also cause an update of the main object.
     *
     * @param session session
     * @param objType object type
     * @param linkedObjTypes object types of linked children that trigger update
     * @param maxResults max results in each query (not guaranteed to limit max total)
     * @return elements per action type
     */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            @NonNull final Set<SyncObjType> linkedObjTypes,
            final int maxResults) {
        final Map<SyncActionType, List<SyncStateElement>> result = new HashMap<>();
        // Each query gets the full maxResults here; there is no shared budget as in
        // getSyncStateElements_ToProcess.
        result.put(SyncActionType.INSERT, getSyncStateElements_ToInsert(session, objType, maxResults));
        result.put(SyncActionType.DELETE, getSyncStateElements_ToDelete(session, objType, maxResults));

        // use a sorted map by unid to avoid duplicates and get deterministic ordering.
        final SortedMap<Integer, SyncStateElement> updates = new TreeMap<>();
        final List<SyncStateElement> elements = getSyncStateElements_ToUpdate(session, objType, maxResults);
        for (final SyncStateElement sse : elements) {
            updates.put(sse.getObjUnid(), sse);
        }
        for (final SyncObjType linkedObjType : linkedObjTypes) {
            // Linked updates are collected per linked type; a parent triggered by several types is
            // merged by the map above.
            final List<SyncStateElement> childelements = getSyncStateElements_ToUpdate_ByLinked_ToUpdate(session, objType, linkedObjType, maxResults);
            for (final SyncStateElement sse : childelements) {
                updates.put(sse.getObjUnid(), sse);
            }
        }
        result.put(SyncActionType.UPDATE, new ArrayList<>(updates.values()));

        return result;
    }

    /**
     * Like {@link #getSyncStateElements_ToProcess(Session, SyncObjType, int)},
     * additionally returning the unchanged elements under NO_CHANGE.
     *
     * @param session session
     * @param objType object type
     * @param maxResults max results
     * @return filtered results
     */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_All(
            @NonNull final Session session,
            @NonNull final SyncObjType objType,
            final int maxResults) {
        final Map<SyncActionType, List<SyncStateElement>> result =
                getSyncStateElements_ToProcess(session, objType, maxResults);
        // NO_CHANGE is queried with the full maxResults, not with what is left of the budget used
        // by getSyncStateElements_ToProcess. The map may therefore hold up to twice maxResults
        // elements.
        result.put(SyncActionType.NO_CHANGE, getSyncStateElements_NoChange(session, objType, maxResults));
        return result;
    }

    /**
     * Join queries ("from A, B") return Object[] rows that pair the element with its domain
     * object. Only the SyncStateElement entries are kept and the domain objects are dropped. Any
     * other row shape is logged as a warning and skipped.
     */
    @NonNull
    private List<SyncStateElement> fromSyncStateElementQueryResult(
            @NonNull final List list,
            @NonNull final String logMethod) {
        // Join queries return Object[] rows; collect the SyncStateElement from them.
        final List<SyncStateElement> result = new ArrayList<>();
        final int listSize = list.size();
        if (logger.isTraceEnabled()) {
            logger.trace(logPrefix + logMethod + " result size: " + listSize);
        }
        for (int i = 0; i < listSize; i++) {
            final Object o = list.get(i);
            if (o instanceof Object[]) {
                final Object[] array = (Object[]) list.get(i);
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + logMethod + "(" + i + "): array of length " + array.length);
                }
                for (int j = 0; j < array.length; j++) {
                    final Object e = array[j];
                    if (e instanceof SyncStateElement) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(logPrefix + logMethod + "(" + i + ")[" + j + "]: "
                                    + Logging.syncStateElementToString((SyncStateElement) e));
                        }
                        result.add((SyncStateElement) e);
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace(logPrefix + logMethod + "(" + i + ")[" + j + "]: " + e);
                        }
                    }
                }
            } else if (o instanceof SyncStateElement) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + logMethod + "(" + i + "): "
                            + Logging.syncStateElementToString((SyncStateElement) o));
                }
                result.add((SyncStateElement) o);
            } else {
                logger.warn(logPrefix + logMethod + "(" + i + "): " + o);
            }
        }
        return result;
    }

    /**
     * Whether the object passes the configured account and dev platform filters.
     *
     * @param o object
     * @return whether the object passes the filters
     */
    public boolean passesFilters(@NonNull final Object o) {
        final SyncObjType syncObjType = SyncObjType.forObject(o);
        // This is the in-memory counterpart of filterClause and must stay consistent with it. An
        // object with no account fails the account filter here.
        if (syncObjType == SyncObjType.DEV && filterByDevPlatform(syncObjType)) {
            final Dev dev = (Dev) o;
            if (dev.getDevPlatform() != devPlatform) {
                return false;
            }
        }
        if (filterByAccount(syncObjType)) {
            // The cast holds because filterByAccount is true only for types whose domain class
            // implements AccountLinked.
            final AccountLinked accountLinked = (AccountLinked) o;
            if (accountLinked.getAccount() == null
                    || !NullSafe.equals(
                    accountLinked.getAccount().getUnid(), accountUnid)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // EVT cursor (sentinel element)
    // ------------------------------------------------------------------------

    /**
     * Current {@code evtUnid} cursor stored on the {@link #EVT_CURSOR_SENTINEL_OBJ_UNID}
     * sentinel {@link SyncStateElement}, parsed as Long.
     * <p>
     * Returns {@code null} when no sentinel exists yet or when the tag is
     * missing or malformed.
     *
     * @param session session
     * @return current evtUnid cursor, or {@code null}
     */
    @CheckForNull
    public Long getEvtCursor(@NonNull final Session session) {
        final SyncStateElement e = getSyncStateElement_MatchingObjUnid(
                session, SyncObjType.EVT, EVT_CURSOR_SENTINEL_OBJ_UNID);
        if (e == null) {
            return null;
        }
        final String objTag = e.getObjTag();
        if (objTag == null) {
            return null;
        }
        try {
            // A tag that does not parse as a long is logged and treated like a missing cursor.
            return Long.valueOf(objTag);
        } catch (final NumberFormatException x) {
            logger.warn(logPrefix + "getEvtCursor: malformed objTag on EVT sentinel: '"
                    + objTag + "'");
            return null;
        }
    }

    /**
     * Persists the EVT cursor as {@code objTag} of the {@link #EVT_CURSOR_SENTINEL_OBJ_UNID}
     * sentinel {@link SyncStateElement} (creating it if necessary), using a
     * regular update spec.
     *
     * @param session session
     * @param evtUnid new evtUnid cursor value to persist
     */
    public void setEvtCursor(@NonNull final Session session, final long evtUnid) {
        // An UPDATE spec is used because only UPDATE specs copy objTag. Example: evtUnid 12345 is
        // stored as objTag "12345" and read back as 12345L by getEvtCursor.
        final SyncUpdateSpec spec = SyncUpdateSpec.buildUpdate(
                SyncObjType.EVT, Integer.valueOf(EVT_CURSOR_SENTINEL_OBJ_UNID),
                Long.toString(evtUnid), null, null, null);
        execute(session, spec);
    }
}
