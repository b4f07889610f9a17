/*
 * Handles the /executeMultiDbChange JSON call, which takes inserts, updates, deletes and
 * delete-all flags for every class in MultiDbChange.CLASSES from one form and applies them
 * together in one Hibernate session. The request moves through fixed phases: group the indexed
 * form keys per class, build shell objects from identifier params only, load the update targets
 * and check permissions, then apply the full params through a resolver that maps negative unids to
 * objects waiting to be inserted. Next comes validation and delete permission checks with no
 * writes, and only when no validation error was collected does the database phase delete, save and
 * update. Per-class progress lives in MultiDbChangeClassState objects shared across all these
 * phases, so the phases must run in the order executeMultiDbChange calls them.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.db.DbFacade;
import z9.drivers.DevActionBadRequestException;
import z9.meta.BadRequestCannotApplyDeltaException;
import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.meta.ObjectModelException;
import z9.meta.ObjectModelParseException;
import z9.meta.PropertyMeta;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.Session_ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.om.ChangeTracked;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.Uuidable;
import z9.om.Versioned;
import z9.om.api.MultiDbChange;
import z9.om.api.MultiDbChangeResult;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.util.HTTP;
import z9.util.Logging;
import z9.util.Strings;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;

/**
 * Each multiDbChange_* helper works on one domain class and follows one contract: a null list
 * means nothing was requested, and an empty list returns at once without a ClassMeta lookup. The
 * *_PreDb helpers may throw ForbiddenException or NotFoundException, or add validation errors.
 * Only the *_Db helpers call session.save, update or delete.
 */
public final class MultiDbChangeHandler extends BaseHandler {
    private static final Logger logger = LogManager.getLogger(MultiDbChangeHandler.class);

    /**
     * Key of the JSON property in each validation error entry; the PreDb helpers rewrite it so the
     * path points back to the indexed form key.
     */
    private static final String FIELD = "field";
    /**
     * Key under which the gathered validation errors are placed in the JSON reply.
     */
    private static final String ERRORS = "errors";

    final static boolean IGNORE_MULTI_DELETE_NOT_FOUND = false;

    public MultiDbChangeHandler(@NonNull JsonServletCore core) {
        super(core);
    }

    /**
     * Turns the preliminary insert shells into fresh instances of the same runtime class, which
     * may be a discriminator subclass, filled with server defaults. Only a negative unid is
     * carried over from each shell, so the object can still be found through
     * insertLookupByNegativeUnid later. Null input gives null and empty input gives a new empty
     * list, which keeps the MultiDbChange property null or empty.
     */
    List multiDbChange_PreInsert(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List insert, String logPrefix) throws Exception {
        if (insert == null) {
            return null;
        } else if (insert.isEmpty()) {
            return new ArrayList();
        } else {
            ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
            if (cm == null) throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

            // Permission is checked once for the whole class before any object is built, so a
            // forbidden class fails even if its entries are malformed.
            if (!webAppRestrictionEnforcer.allowCreateClass(domainClass)) {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "multiDbChange_PreInsert(" + domainClass.getSimpleName() + "): !allowCreateClass(" + domainClass.getSimpleName() + ")");
                throw new ForbiddenException();
            }

            if (logger.isDebugEnabled()) logger.debug(logPrefix + "multiDbChange_PreInsert: size: " + insert.size());
            List result = new ArrayList();
            for (int i = 0; i < insert.size(); i++) {
                // Uses the shell's own class rather than domainClass, so a subclass picked from
                // the discriminator survives this step.
                Object o = insert.get(i).getClass().getDeclaredConstructor().newInstance();
                // Defaults go in first so the unid copied below, and the params applied later, are
                // not overwritten by them.
                webAppRestrictionEnforcer.defaultNewInstanceProperties(o, core.daemonGlobals.daemonConfig, session);

                if (insert.get(i) instanceof IntUnique) {
                    IntUnique intUnique = (IntUnique) insert.get(i);
                    // Only negative unids, the client's placeholders for new rows, are copied, for
                    // example -3 stays -3. A positive or null unid on the shell is dropped, so a
                    // new row never takes a stored id from the request.
                    if (intUnique.getUnid() != null && intUnique.getUnid() < 0) {
                        if (logger.isDebugEnabled())
                            logger.debug(logPrefix + "multiDbChange_PreInsert: setting unid to " + intUnique.getUnid() + " on " + Logging.toRefString(o) + " from " + Logging.toRefString(intUnique));
                        ((IntUnique) o).setUnid(intUnique.getUnid());
                    }
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefix + "multiDbChange_PreInsert: not IntUnique: " + Logging.toRefString(o));
                }

                if (logger.isDebugEnabled()) logger.debug(logPrefix + "multiDbChange_PreInsert: adding " + Logging.toRefString(o));
                result.add(o);
            }

            return result;
        }
    }

    /**
     * Checks create permission and validates each fully populated insert object, and returns a
     * list of the same length as the input. Valid objects get auto properties and, when
     * ChangeTracked, created and last-modified stamps. An invalid object has its errors added to
     * jsonErrorsResult and is replaced by a blank domainClass instance so that later indexes still
     * line up. Nothing is written to the session here.
     */
    List multiDbChange_Insert_PreDb(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @NonNull String propertyPrefix, @CheckForNull List insert, @NonNull JSONArray jsonErrorsResult, String logPrefix) throws Exception {
        if (insert == null) {
            return null;
        } else if (insert.isEmpty()) {
            return new ArrayList();
        } else {
            ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
            if (cm == null) throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

            if (logger.isDebugEnabled()) logger.debug(logPrefix + "multiDbChange_Insert_PreDb: size: " + insert.size());
            List result = new ArrayList();
            int index = 0;
            // One timestamp for the whole batch, so every object created in this call carries the
            // same created and last-modified time.
            Date now = new Date();
            for (Object o : insert) {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "multiDbChange_Insert_PreDb: " + Logging.toRefString(o));

                // A single disallowed object throws and ends the whole request; it is not reported
                // as a validation error.
                if (!webAppRestrictionEnforcer.allowCreate(o)) {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefix + "multiDbChange_Insert(" + domainClass.getSimpleName() + "): !allowCreate()");
                    throw new ForbiddenException();
                }

                // Auto properties are set before validate so that the validator sees the derived
                // values.
                DbFacade.setAutoProperties(o);
                // A null return means valid. The version argument is null because a new object has
                // no earlier version to compare.
                JSONArray jsonErrors = this.core.validate(o, null, request, webAppAuthenticatedUser);
                if (jsonErrors == null) {
                    if (o instanceof ChangeTracked) {
                        DbFacade.setCreated((ChangeTracked) o, now, webAppRestrictionEnforcer.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
                        DbFacade.setLastModified((ChangeTracked) o, now, webAppRestrictionEnforcer.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
                    }
                    result.add(o);
                } else {
                    // Field paths are made absolute to the form. With propertyPrefix "cred" and
                    // index 1, an error on "name" becomes "credInsert[1].name", and an error with
                    // no field becomes "credInsert[1]".
                    for (int i = 0; i < jsonErrors.length(); i++) {
                        JSONObject jsonError = jsonErrors.getJSONObject(i);
                        if (jsonError.has(FIELD)) {
                            jsonError.put(FIELD, propertyPrefix + "Insert[" + index + "]." + jsonError.getString(FIELD));
                        } else {
                            jsonError.put(FIELD, propertyPrefix + "Insert[" + index + "]");
                        }
                        jsonErrorsResult.put(jsonError);
                    }
                    // The placeholder keeps the result index equal to the request index. It is
                    // never saved, because any error stops the database phase.
                    result.add(domainClass.getDeclaredConstructor().newInstance());
                }

                index++;
            }

            return result;
        }
    }

    /**
     * Saves every object from the insert PreDb result into the session and returns them in the
     * same order, so their generated ids can be reported back in MultiDbChangeResult. The first
     * pass only logs warnings and never stops the save.
     */
    List multiDbChange_Insert_Db(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List insert, String logPrefix) throws Exception {
        if (insert == null) {
            return null;
        } else if (insert.isEmpty()) {
            return new ArrayList();
        } else {
            ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
            if (cm == null) throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

            List result = new ArrayList();

            if (logger.isDebugEnabled()) logger.debug(logPrefix + "multiDbChange_Insert_Db: size: " + insert.size());
            // A negative unid left on an object, or on the CredHolder of a Cred, means a
            // placeholder was not cleared or resolved before saving. This only writes warnings.
            for (Object o : insert) {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "multiDbChange_Insert_Db: will be saving: " + Logging.toRefString(o));

                if (o instanceof IntUnique) {
                    IntUnique intUnique = (IntUnique) o;
                    if (intUnique.getUnid() != null && intUnique.getUnid() < 0) {
                        logger.warn(logPrefix + "multiDbChange_Insert_Db: unid < 0: " + Logging.toRefString(o));
                    }
                }

                if (o instanceof Cred) {
                    Cred cred = (Cred) o;
                    CredHolder credHolder = cred.getCredHolder();
                    if (credHolder != null) {
                        if (credHolder.getUnid() != null && credHolder.getUnid() < 0) {
                            logger.warn(logPrefix + "multiDbChange_Insert_Db: unid < 0: " + Logging.toRefString(credHolder) + " referenced by " + Logging.toRefString(cred));
                        }
                    }
                }
            }

            // Saving happens only after the warning pass has looked at the whole list, so log
            // output for one class is not mixed with the saves.
            for (Object o : insert) {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "multiDbChange_Insert_Db: saving: " + Logging.toRefString(o));
                session.save(o);
                result.add(o);
            }

            return result;
        }
    }

    /**
     * Loads the stored object behind each update shell and checks that the user may update it, and
     * returns the loaded objects in request order. Params are applied to these loaded objects
     * later, so changes land on managed entities. Any entry that cannot be found throws
     * NotFoundException and stops the request.
     */
    List multiDbChange_PreUpdate(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List update, String logPrefix) throws Exception {
        if (update == null) {
            return null;
        } else if (update.isEmpty()) {
            return new ArrayList();
        } else {
            ClassMeta cm = core.objectModel.findByPojoClass(domainClass);
            if (cm == null) throw new IllegalArgumentException("Illegal type parameter: " + domainClass);

            // A class-level denial is checked first; the per-object allowUpdate below applies to
            // each loaded row.
            if (!webAppRestrictionEnforcer.allowUpdateClass(domainClass)) {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "multiDbChange_PreUpdate(" + domainClass.getSimpleName() + "): !allowUpdateClass(" + domainClass.getSimpleName() + ")");
                throw new ForbiddenException();
            }

            List result = new ArrayList();
            for (Object o : update) {
                // Lookup order is unid, then uuid if the class is Uuidable, then tag if it is
                // Taggable. The first identifier present decides: a unid that is present but finds
                // no row throws and does not fall back to uuid or tag.
                Object val = null;
                // The cast assumes every class in MultiDbChange.CLASSES implements IntUnique.
                if (((IntUnique) o).getUnid() != null) {
                    int unid = ((IntUnique) o).getUnid();
                    val = session.get(domainClass, unid);
                    if (val == null)
                        throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by unid: " + unid);
                }
                // The uuid is read through PropertyMeta because domainClass is only known as
                // Uuidable at runtime.
                if (val == null && Uuidable.class.isAssignableFrom(domainClass)) {
                    String uuid = (String) cm.getPropertyMeta("uuid").get(o);
                    if (uuid != null) {
                        if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal uuid: " + uuid);
                        val = DbFacade.findByUuid(session, cm.getPojoClass(), uuid);
                        if (val == null)
                            throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by uuid: " + uuid);
                    }
                }
                if (val == null && Taggable.class.isAssignableFrom(domainClass)) {
                    String tag = (String) cm.getPropertyMeta("tag").get(o);
                    if (tag != null) {
                        if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal tag: " + tag);
                        val = DbFacade.findByTag(session, cm.getPojoClass(), tag);
                        if (val == null)
                            throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by tag: " + tag);
                    }
                }

                // Reached when the shell carried no identifier at all, for example an update entry
                // whose params had no unid, uuid or tag.
                if (val == null)
                    throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found");
                // Permission is judged on the stored object before any params change it.
                if (!this.core.allowUpdate(domainClass, webAppRestrictionEnforcer, val)) {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefix + "multiDbChange_PreUpdate(" + domainClass.getSimpleName() + "): !core.allowUpdate()");
                    throw new ForbiddenException();
                }

                result.add(val);
            }

            return result;
        }
    }

    /**
     * Validates the update objects after the full params have been applied and adds any errors to
     * jsonErrorsResult with "Update[index]" paths. It returns nothing, because the objects in the
     * list are the loaded entities and are changed in place. versionBefore supplies the version
     * each object had before the params were applied, so validate can compare it with the current
     * one.
     */
    void multiDbChange_Update_PreDb(HttpServletRequest request, WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @NonNull String propertyPrefix, @CheckForNull List update, Map<Object, Integer> versionBefore, @NonNull JSONArray jsonErrorsResult, String logPrefix) throws Exception {
        if (update == null) {
            return;
        }

        int index = 0;
        Date now = new Date();
        for (Object o : update) {
            // Permission is checked again here because the applied params may have changed the
            // values that allowUpdate looks at.
            if (!this.core.allowUpdate(domainClass, webAppRestrictionEnforcer, o)) {
                logger.info(logPrefix + "updateByType(" + domainClass.getSimpleName() + "): !core.allowUpdate()");
                throw new ForbiddenException();
            }

            DbFacade.setAutoProperties(o);
            // versionBefore.get returns null for objects that are not Versioned, because
            // getVersion stored null for them.
            JSONArray jsonErrors = this.core.validate(o, versionBefore.get(o), request, webAppAuthenticatedUser);
            // Only valid objects get a new last-modified stamp. Invalid ones are left as they are
            // and block the database phase.
            if (jsonErrors == null) {
                if (o instanceof ChangeTracked) {
                    DbFacade.setLastModified((ChangeTracked) o, now, webAppRestrictionEnforcer.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
                }
            } else {
                for (int i = 0; i < jsonErrors.length(); i++) {
                    JSONObject jsonError = jsonErrors.getJSONObject(i);
                    if (jsonError.has(FIELD)) {
                        jsonError.put(FIELD, propertyPrefix + "Update[" + index + "]." + jsonError.getString(FIELD));
                    } else {
                        jsonError.put(FIELD, propertyPrefix + "Update[" + index + "]");
                    }
                    jsonErrorsResult.put(jsonError);
                }
            }

            index++;
        }
    }

    /**
     * Calls session.update on each loaded object. It assumes multiDbChange_Update_PreDb has run
     * and that no validation error exists.
     */
    void multiDbChange_Update_Db(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List update) throws Exception {
        if (update == null) {
            return;
        }

        for (Object o : update) {
            session.update(o);
        }
    }

    /**
     * When deleteAll is true, loads every row of domainClass and checks delete permission on each
     * one, and returns true so that the per-object delete list is skipped. A null or false flag
     * returns false and does nothing.
     */
    boolean multiDbChange_DeleteAll_PreDb(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull Boolean deleteAll, String logPrefix) throws Exception {
        if (deleteAll != null && deleteAll) {
            // The whole table is read to check permissions, so the cost grows with the row count.
            for (Object o : session.createCriteria(domainClass).list()) {
                if (!this.core.allowDelete(domainClass, webAppRestrictionEnforcer, o)) {
                    logger.info(logPrefix + "multiDbChange_DeleteAll(" + domainClass.getSimpleName() + "): !core.allowDelete()");
                    throw new ForbiddenException();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Database half of delete-all: loads every row again, stamps ChangeTracked rows as deleted,
     * then deletes each. Returns true only when the flag was set, which tells the caller to skip
     * the per-object delete.
     */
    boolean multiDbChange_DeleteAll_Db(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull Boolean deleteAll) throws Exception {
        if (deleteAll != null && deleteAll) {
            Date now = new Date();
            // The rows are queried again instead of reusing the PreDb list, so rows added between
            // the two phases in this session are included too.
            for (Object o : session.createCriteria(domainClass).list()) {
                if (o instanceof ChangeTracked) {
                    DbFacade.setDeleted((ChangeTracked) o, now, webAppRestrictionEnforcer.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
                }
                session.delete(o);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves each delete shell, which now holds its full params, to the stored object, checks
     * delete permission and stamps ChangeTracked objects as deleted. Unlike the insert helpers,
     * null and empty input both give an empty list, so the database phase always gets a list.
     */
    List multiDbChange_Delete_PreDb(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List objects, String logPrefix) throws Exception {
        List result = new ArrayList();

        // Null means the class had no delete entries; debug logging is used because this is the
        // common case.
        if (objects == null) {
            if (logger.isDebugEnabled())
                logger.debug(logPrefix + "multiDbChange_Delete_PreDb: domainClass=" + domainClass.getSimpleName() + " objects=null");
            return result;
        }

        if (objects.isEmpty()) {
            if (logger.isTraceEnabled())
                logger.trace(logPrefix + "multiDbChange_Delete_PreDb: domainClass=" + domainClass.getSimpleName() + " objects=empty");
            return result;
        }

        if (logger.isDebugEnabled())
            logger.debug(logPrefix + "multiDbChange_Delete_PreDb: domainClass=" + domainClass.getSimpleName() + " objects.size=" + objects.size());

        // Uses the ClassMeta of the db manager's object model, which is a different source from
        // core.objectModel used by the other helpers.
        ObjectModel om = core.dbMgr.getObjectModel();
        ClassMeta cm = om.getByPojoClass(domainClass);

        Date now = new Date();
        for (Object o : objects) {
            Object val = null;
            // Same unid, uuid, tag order as multiDbChange_PreUpdate: a present identifier that
            // finds no row throws NotFoundException at once.
            if (((IntUnique) o).getUnid() != null) {
                int unid = ((IntUnique) o).getUnid();
                val = session.get(domainClass, unid);
                if (val == null)
                    throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by unid: " + unid);
            }
            if (val == null && Uuidable.class.isAssignableFrom(domainClass)) {
                String uuid = (String) cm.getPropertyMeta("uuid").get(o);
                if (uuid != null) {
                    if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal uuid: " + uuid);
                    val = DbFacade.findByUuid(session, cm.getPojoClass(), uuid);
                    if (val == null)
                        throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by uuid: " + uuid);
                }
            }
            if (val == null && Taggable.class.isAssignableFrom(domainClass)) {
                String tag = (String) cm.getPropertyMeta("tag").get(o);
                if (tag != null) {
                    if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal tag: " + tag);
                    val = DbFacade.findByTag(session, cm.getPojoClass(), tag);
                    if (val == null)
                        throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found by tag: " + tag);
                }
            }
            if (val == null) {
                throw new NotFoundException("Object of type " + cm.getPojoClass() + " not found");
            }

            // Denial on any object throws and ends the request, so the deleted stamps set on
            // earlier objects in this loop never reach a delete.
            if (!this.core.allowDelete(domainClass, webAppRestrictionEnforcer, val)) {
                logger.info(logPrefix + "multiDbChange_Delete_PreDb(" + domainClass.getSimpleName() + "): !core.allowDelete()");
                throw new ForbiddenException();
            }

            // The stamp is put on the loaded entity before any delete, so it reflects the request
            // time and user even though the delete runs later.
            if (val instanceof ChangeTracked) {
                DbFacade.setDeleted((ChangeTracked) val, now, webAppRestrictionEnforcer.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
            }

            result.add(val);
        }

        return result;
    }

    /**
     * Takes the objects loaded by multiDbChange_Delete_PreDb, looks each one up again by its
     * identifiers, checks delete permission again and deletes it.
     */
    void multiDbChange_Delete_Db(WebAppAuthenticatedUser webAppAuthenticatedUser, WebAppRestrictionEnforcer webAppRestrictionEnforcer, @NonNull Session session, @NonNull Class domainClass, @CheckForNull List objects, String logPrefix) throws Exception {
        if (objects == null) {
            if (logger.isDebugEnabled())
                logger.debug(logPrefix + "multiDbChange_Delete_Db: domainClass=" + domainClass.getSimpleName() + " objects=null");
            return;
        }

        if (objects.isEmpty()) {
            if (logger.isTraceEnabled())
                logger.trace(logPrefix + "multiDbChange_Delete_Db: domainClass=" + domainClass.getSimpleName() + " objects=empty");
            return;
        }

        if (logger.isDebugEnabled())
            logger.debug(logPrefix + "multiDbChange_Delete_Db: domainClass=" + domainClass.getSimpleName() + " objects.size=" + objects.size());

        ObjectModel om = core.dbMgr.getObjectModel();
        ClassMeta cm = om.getByPojoClass(domainClass);

        boolean ignoreMultiDeleteNotFound = true;

        // Lookup uses the same unid, uuid, tag order as the PreDb step, but a missing row is
        // skipped rather than reported.
        for (Object o : objects) {
            Object val = null;
            if (((IntUnique) o).getUnid() != null) {
                int unid = ((IntUnique) o).getUnid();
                val = session.get(domainClass, unid);
            }
            if (val == null && Uuidable.class.isAssignableFrom(domainClass)) {
                String uuid = (String) cm.getPropertyMeta("uuid").get(o);
                if (uuid != null) {
                    if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal uuid: " + uuid);
                    val = DbFacade.findByUuid(session, cm.getPojoClass(), uuid);
                }
            }
            if (val == null && Taggable.class.isAssignableFrom(domainClass)) {
                String tag = (String) cm.getPropertyMeta("tag").get(o);
                if (tag != null) {
                    if (logger.isTraceEnabled()) logger.trace(logPrefix + "propertyVal tag: " + tag);
                    val = DbFacade.findByTag(session, cm.getPojoClass(), tag);
                }
            }
            // An entry that is no longer found, for example one already removed by an earlier
            // delete in this request, is skipped.
            if (val == null) {
                continue;
            }

            // Checked again immediately before the delete, on the object just looked up.
            if (!this.core.allowDelete(domainClass, webAppRestrictionEnforcer, val)) {
                logger.info(logPrefix + "multiDbChange_Delete_Db(" + domainClass.getSimpleName() + "): !core.allowDelete()");
                throw new ForbiddenException();
            }

            // Deletes the object found by this lookup, which may be a different instance from the
            // one stamped in the PreDb step.
            session.delete(val);
        }
    }

    /**
     * Per-class working state for one executeMultiDbChange call, created for each class in
     * MultiDbChange.CLASSES and kept in a map keyed by that class. Parsing fills the param maps
     * and max indexes, the shell-building steps use the PropertyMetas, and the PreDb results and
     * negative-unid lookup are read by later phases.
     */
    static class MultiDbChangeClassState {
        public String logPrefix;
        public ClassMeta cm;
        public String propertyPrefix;
        public PropertyMeta pmInsert;
        public PropertyMeta pmUpdate;
        public PropertyMeta pmDelete;
        public PropertyMeta pmDeleteAll;
        public PropertyMeta pmInsertResult;
        /**
         * Maps each form index to its params with the "xInsert[i]." prefix removed, so
         * "credInsert[2].name" is stored as index 2 → {"name": value}.
         */
        public final Map<Integer, Map<String, Object>> insertParamsByIndex = new HashMap<>();
        /**
         * Largest index found in the form, or null if no key matched the insert prefix. Every
         * index from 0 up to it gets an object, including indexes with no params.
         */
        public Integer insertMaxIndex = null;
        public final Map<Integer, Map<String, Object>> updateParamsByIndex = new HashMap<>();
        public Integer updateMaxIndex = null;
        public final Map<Integer, Map<String, Object>> deleteParamsByIndex = new HashMap<>();
        public Integer deleteMaxIndex = null;
        /**
         * Output of the delete and insert PreDb steps, kept here so the database phase uses the
         * same objects that were checked and validated.
         */
        public List deleteResult_PreDb;
        public List insertResult_PreDb;

        // needed because we will supply insert objects as params to other form objects, and we need it to be linked even before any db insert
        public Map<Integer, Object> insertLookupByNegativeUnid = new HashMap<>();

        /**
         * Version of each update target captured before params are applied; null for objects that
         * are not Versioned.
         */
        public Map<Object, Integer> versionBefore = new HashMap<>();
    }

    // Resolves negative unids to objects pending insert, otherwise delegates to the chained resolver
    static class NegativeUnidInsert_ObjRefResolver implements ObjRefResolver {
        /**
         * Only multiDbChangeClassState_ByClass is read by resolve; the om passed to resolve is
         * used instead of this field.
         */
        final ObjectModel om;
        final Map<Class, MultiDbChangeClassState> multiDbChangeClassState_ByClass;
        private final ObjRefResolver chain;
        private final String logPrefix;

        public NegativeUnidInsert_ObjRefResolver(ObjectModel om, Map<Class, MultiDbChangeClassState> multiDbChangeClassState_ByClass, ObjRefResolver chain, String logPrefix) {
            this.om = om;
            this.multiDbChangeClassState_ByClass = multiDbChangeClassState_ByClass;
            this.chain = chain;
            this.logPrefix = logPrefix;
        }

        /**
         * Only an Integer id below zero is treated as a placeholder. For example a ref with class
         * Cred and id -2 finds the state for Cred, or for its nearest registered superclass, and
         * returns the object stored there under -2. Zero, positive and non-Integer ids go to the
         * chained resolver unchanged.
         */
        @Override
        public <T> T resolve(ObjectModel om, ObjRef<T> ref) throws UnresolvableObjRefException {
            if (ref.id instanceof Integer) {
                int unid = (int) ref.id;
                if (unid < 0) {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefix + "Looking up " + ref.clazz.getName() + " by negative unid: " + unid);

                    // lookup, walking up the class hierarchy
                    Class clazz = ref.clazz;
                    MultiDbChangeClassState state = null;
                    // Walking up the superclasses lets a ref typed as a subclass find the state
                    // registered for its parent; the loop stops before Object.
                    while (state == null && clazz != Object.class) {
                        state = multiDbChangeClassState_ByClass.get(clazz);
                        if (state == null) {
                            clazz = clazz.getSuperclass();
                        }
                    }
                    if (state == null)
                        throw new UnresolvableObjRefException("Unable to find MultiDbChangeClassState for class: " + ref.clazz.getName(), ref);

                    // The map holds the new object itself, so the referencing object is linked to
                    // the same instance that will later be saved.
                    T result = (T) state.insertLookupByNegativeUnid.get(unid);
                    if (result == null)
                        throw new UnresolvableObjRefException("Nothing in insertLookupByNegativeUnid for class: " + ref.clazz.getName() + " unid: " + unid, ref);

                    if (logger.isDebugEnabled())
                        logger.debug(logPrefix + "Looked up and found " + ref.clazz.getName() + " by negative unid: " + unid + ": " + Logging.toRefString(result));
                    return result;
                } else {
                    // chain
                    return chain.resolve(om, ref);
                }
            } else {
                // chain
                return chain.resolve(om, ref);
            }
        }
    }

    /**
     * Entry point for the JSON call. It collects form data, groups it per class and index, builds
     * and loads the target objects, applies params, validates, then writes only if validation
     * found no errors. It returns the result JSON, or throws BadRequestException whose body holds
     * the errors and the result built so far.
     */
    @JsonMethod("/executeMultiDbChange")
    public JSONObject executeMultiDbChange(HttpServletRequest request,
                                           WebAppAuthenticatedUser webAppAuthenticatedUser,
                                           WebAppRestrictionEnforcer webAppRestrictionEnforcer,
                                           Session session,
                                           List<Runnable> cleanupRunnables) throws Exception {
        // Query and form parameters are merged into one map; for keys present in both, putAll
        // keeps the request parameter value.
        Map<String, Object> params = JsonServletCore.parseAnyFormData(request, webAppAuthenticatedUser);
        params.putAll(HTTP.convertSingletonsToStrings(request.getParameterMap()));
        // Captured before any keys are removed. It gives an upper bound for form indexes, so a key
        // such as "credInsert[999999].x" cannot make the loops below build a huge number of
        // objects.
        final int paramCount = params.size();

        // All reads and writes in this call share one transaction, so checks made in the early
        // phases see the same session state as the writes.
        DbFacade.beginTransactionIfNotActive(session);

        JSONArray jsonErrorsResult = new JSONArray();

        // map: domainClass -> values
        final Map<Class, MultiDbChangeClassState> multiDbChangeClassState_ByClass = new HashMap<>();

        // We need to apply the params to the objects for the full tree in advance of persistance.
        // This is so we can evaluate all the permissions in advance so we can rollback if not permitted.
        final MultiDbChange c = new MultiDbChange();

        // First pass only builds the state and property handles for every class. Later passes may
        // need any class's state, for example when the negative-unid resolver is asked about
        // another class.
        for (Class clazz : MultiDbChange.CLASSES) {
            MultiDbChangeClassState state = new MultiDbChangeClassState();

            state.logPrefix = JsonServletCore.logPrefix(webAppAuthenticatedUser) + "[" + clazz.getSimpleName() + "] ";

            state.cm = core.objectModel.findByPojoClass(clazz);

            // For a class named Cred the prefix is "cred", and the form keys it owns are
            // "credInsert[…].", "credUpdate[…].", "credDelete[…]." and "credDeleteAll".
            state.propertyPrefix = Strings.initLowerCase(clazz.getSimpleName());

            // The MultiDbChange and MultiDbChangeResult property handles come from the API-only
            // object model, while state.cm above comes from the full model.
            ClassMeta cmMultiDbChange = core.objectModel_ApiOnly.findByPojoClass(MultiDbChange.class);
            state.pmInsert = cmMultiDbChange.getPropertyMeta(state.propertyPrefix + "Insert");
            state.pmUpdate = cmMultiDbChange.getPropertyMeta(state.propertyPrefix + "Update");
            state.pmDelete = cmMultiDbChange.getPropertyMeta(state.propertyPrefix + "Delete");
            state.pmDeleteAll = cmMultiDbChange.getPropertyMeta(state.propertyPrefix + "DeleteAll");

            ClassMeta cmMultiDbChangeResult = core.objectModel_ApiOnly.findByPojoClass(MultiDbChangeResult.class);
            state.pmInsertResult = cmMultiDbChangeResult.getPropertyMeta(state.propertyPrefix + "Insert");

            multiDbChangeClassState_ByClass.put(clazz, state);
        }

        // Second pass, class by class: parse the indexed keys, build identifier-only shells in
        // cPreliminary, then load the update targets into c. Keys that match are removed from
        // params once each block ends.
        for (Class clazz : MultiDbChange.CLASSES) {
            final MultiDbChangeClassState state = multiDbChangeClassState_ByClass.get(clazz);

            // A throwaway container whose lists hold the shells; only the processed lists are
            // copied into c.
            MultiDbChange cPreliminary = new MultiDbChange();
            state.pmInsert.set(cPreliminary, new ArrayList());
            state.pmUpdate.set(cPreliminary, new ArrayList());
            state.pmDelete.set(cPreliminary, new ArrayList());

            {
                // Insert keys are collected and removed after the loop, because removing entries
                // while iterating over params.entrySet() would break the iteration.
                Set<String> keysToRemove = new HashSet<>();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if (logger.isTraceEnabled())
                        logger.trace(state.logPrefix + "executeMultiDbChange: key=" + key);
                    String keyPrefix = state.propertyPrefix + "Insert[";
                    if (key.startsWith(keyPrefix)) {
                        // The search finds the first "]." anywhere in the key. For
                        // "credInsert[2].name", keyPrefix has length 11 and "]." is at index 12,
                        // so indexStr is "2" and relativeKey is "name".
                        int closeSquareBracketIndex = key.indexOf("].");
                        if (closeSquareBracketIndex >= 0) {
                        } else {
                            throw new BadRequestException("Missing ]");
                        }
                        String indexStr = key.substring(keyPrefix.length(), closeSquareBracketIndex);
                        if (logger.isTraceEnabled()) logger.trace(state.logPrefix + " indexStr=" + indexStr);
                        // A non-numeric index such as "credInsert[a].x" makes Integer.parseInt
                        // throw NumberFormatException; a negative index passes the range check
                        // below.
                        int index = Integer.parseInt(indexStr);
                        // Indexes at or above the total parameter count are rejected; with 5
                        // params, index 4 is allowed and index 5 throws.
                        if (index >= paramCount) {
                            throw new BadRequestException("Index out of range: " + index);
                        }

                        Map<String, Object> insertParams = state.insertParamsByIndex.get(index);
                        if (insertParams == null) {
                            insertParams = new HashMap<>();
                            state.insertParamsByIndex.put(index, insertParams);
                        }
                        String relativeKey = key.substring(closeSquareBracketIndex + "].".length());
                        if (logger.isTraceEnabled())
                            logger.trace(state.logPrefix + " relativeKey=" + relativeKey);
                        insertParams.put(relativeKey, entry.getValue());
                        keysToRemove.add(key);

                        // insertMaxIndex ends as the largest index seen; indexes below it without
                        // params still produce objects.
                        if (state.insertMaxIndex == null || index > state.insertMaxIndex) {
                            state.insertMaxIndex = index;
                        }
                    }
                }
                for (String key : keysToRemove) {
                    params.remove(key);
                }
                if (logger.isTraceEnabled())
                    logger.trace(state.logPrefix + "executeMultiDbChange: insertMaxIndex=" + state.insertMaxIndex);
            }

            {
                // Same parsing as the insert block, for "Update[" keys, filling
                // updateParamsByIndex and updateMaxIndex.
                Set<String> keysToRemove = new HashSet<>();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if (logger.isTraceEnabled())
                        logger.trace(state.logPrefix + "executeMultiDbChange: key=" + key);
                    String keyPrefix = state.propertyPrefix + "Update[";
                    if (key.startsWith(keyPrefix)) {
                        int closeSquareBracketIndex = key.indexOf("].");
                        if (closeSquareBracketIndex >= 0) {
                        } else {
                            throw new BadRequestException("Missing ]");
                        }
                        String indexStr = key.substring(keyPrefix.length(), closeSquareBracketIndex);
                        if (logger.isTraceEnabled()) logger.trace(state.logPrefix + " indexStr=" + indexStr);
                        int index = Integer.parseInt(indexStr);
                        if (index >= paramCount) {
                            throw new BadRequestException("Index out of range: " + index);
                        }

                        Map<String, Object> updateParams = state.updateParamsByIndex.get(index);
                        if (updateParams == null) {
                            updateParams = new HashMap<>();
                            state.updateParamsByIndex.put(index, updateParams);
                        }
                        String relativeKey = key.substring(closeSquareBracketIndex + "].".length());
                        if (logger.isTraceEnabled())
                            logger.trace(state.logPrefix + " relativeKey=" + relativeKey);
                        updateParams.put(relativeKey, entry.getValue());
                        keysToRemove.add(key);

                        if (state.updateMaxIndex == null || index > state.updateMaxIndex) {
                            state.updateMaxIndex = index;
                        }
                    }
                }
                for (String key : keysToRemove) {
                    params.remove(key);
                }
                if (logger.isTraceEnabled())
                    logger.trace(state.logPrefix + "executeMultiDbChange: updateMaxIndex=" + state.updateMaxIndex);
            }

            {
                // Same parsing again, for "Delete[" keys, filling deleteParamsByIndex and
                // deleteMaxIndex.
                final Set<String> keysToRemove = new HashSet<>();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if (logger.isTraceEnabled())
                        logger.trace(state.logPrefix + "executeMultiDbChange: key=" + key);
                    String keyPrefix = state.propertyPrefix + "Delete[";
                    if (key.startsWith(keyPrefix)) {
                        int closeSquareBracketIndex = key.indexOf("].");
                        if (closeSquareBracketIndex >= 0) {
                        } else {
                            throw new BadRequestException("Missing ]");
                        }
                        String indexStr = key.substring(keyPrefix.length(), closeSquareBracketIndex);
                        if (logger.isTraceEnabled()) logger.trace(state.logPrefix + " indexStr=" + indexStr);
                        int index = Integer.parseInt(indexStr);
                        if (index >= paramCount) {
                            throw new BadRequestException("Index out of range: " + index);
                        }

                        Map<String, Object> deleteParams = state.deleteParamsByIndex.get(index);
                        if (deleteParams == null) {
                            deleteParams = new HashMap<>();
                            state.deleteParamsByIndex.put(index, deleteParams);
                        }
                        String relativeKey = key.substring(closeSquareBracketIndex + "].".length());
                        if (logger.isTraceEnabled())
                            logger.trace(state.logPrefix + " relativeKey=" + relativeKey);
                        deleteParams.put(relativeKey, entry.getValue());
                        keysToRemove.add(key);

                        if (state.deleteMaxIndex == null || index > state.deleteMaxIndex) {
                            state.deleteMaxIndex = index;
                        }
                    }
                }
                for (String key : keysToRemove) {
                    params.remove(key);
                }
                if (logger.isTraceEnabled())
                    logger.trace(state.logPrefix + "executeMultiDbChange: deleteMaxIndex=" + state.deleteMaxIndex);
            }

            // One shell is made per index from 0 to insertMaxIndex, so list positions match form
            // indexes.
            if (state.insertMaxIndex != null) {
                for (int i = 0; i <= state.insertMaxIndex; i++) {
                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Insert");
                    Object o = null;
                    Map<String, Object> insertParams = state.insertParamsByIndex.get(i);

                    // For classes with an explicit discriminator, the params must name the
                    // concrete subclass, so a gap in the insert indexes throws here instead of
                    // producing an empty object.
                    if (state.cm.getExplicitDiscriminatorProperty() != null) {
                        if (insertParams == null) {
                            throw new BadRequestException("Missing insertParams for " + i);
                        }
                        Object discriminatorValue = insertParams.get(state.cm.getExplicitDiscriminatorProperty().getName());
                        if (discriminatorValue == null)
                            throw new BadRequestException("Missing discriminator value for insertParams " + i);
                        try {
                            o = core.objectModel.getSubclassForDiscriminatorValue(state.cm, discriminatorValue).getDeclaredConstructor().newInstance();
                        } catch (ObjectModelException e) {
                            throw new BadRequestException(e);
                        }
                    } else {
                        // Without a discriminator, a gap in the indexes yields a bare domain
                        // object that still goes through validation.
                        o = clazz.getDeclaredConstructor().newInstance();
                    }

                    // apply the params to supply the identifiers
                    // doing this here is so we can then load in the full tree prior to any changes in hibernate
                    // so we can then evaluate for permission
                    if (insertParams != null) {
                        // Only unid, tag and uuid are applied at this stage, and references are
                        // resolved against the session.
                        core.objectModel.uriForm().applyParamsAsDelta(o, onlyIdentifiers(insertParams), session);
                    }

                    ((List) state.pmInsert.get(cPreliminary)).add(o);
                }
            }

            // Update shells always use the declared class; multiDbChange_PreUpdate later replaces
            // them with the stored objects.
            if (state.updateMaxIndex != null) {
                for (int i = 0; i <= state.updateMaxIndex; i++) {
                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Update");
                    Object o = clazz.getDeclaredConstructor().newInstance();

                    // apply the params to supply the identifiers
                    // doing this here is so we can then load in the full tree prior to any changes in hibernate
                    // so we can then evaluate for permission
                    Map<String, Object> updateParams = state.updateParamsByIndex.get(i);
                    if (updateParams != null) {
                        core.objectModel.uriForm().applyParamsAsDelta(o, onlyIdentifiers(updateParams), session);
                    }

                    ((List) state.pmUpdate.get(cPreliminary)).add(o);
                }
            }

            // Delete shells also get only their identifiers here; the full params are applied in
            // the later pass.
            if (state.deleteMaxIndex != null) {
                for (int i = 0; i <= state.deleteMaxIndex; i++) {
                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Delete");
                    Object o = clazz.getDeclaredConstructor().newInstance();

                    Map<String, Object> deleteParams = state.deleteParamsByIndex.get(i);
                    if (deleteParams != null) {
                        core.objectModel.uriForm().applyParamsAsDelta(o, onlyIdentifiers(deleteParams), session);
                    }

                    ((List) state.pmDelete.get(cPreliminary)).add(o);
                }
            }

            // After this call, c holds fresh, defaulted insert objects and has lost every
            // identifier from the shells except a negative unid.
            state.pmInsert.set(c, multiDbChange_PreInsert(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (List) state.pmInsert.get(cPreliminary), state.logPrefix));

            // After this call, c holds the loaded, permission-checked entities that the update
            // params will be applied to.
            state.pmUpdate.set(c, multiDbChange_PreUpdate(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (List) state.pmUpdate.get(cPreliminary), state.logPrefix));

            // Delete entries stay as unloaded shells here. They are resolved to stored objects in
            // multiDbChange_Delete_PreDb, after their full params are applied. The delete-all flag
            // is read from its request parameter (for example credDeleteAll=true).
            state.pmDelete.set(c, (List) state.pmDelete.get(cPreliminary));
            // String.valueOf(null) gives "null", so a missing key reads as false; "true" in any
            // letter case reads as true.
            state.pmDeleteAll.set(c, Boolean.valueOf(String.valueOf(params.get(state.propertyPrefix + "DeleteAll"))));
        }

        // Search for instances of negative unid and store in a map for later lookup
        for (Class clazz : MultiDbChange.CLASSES) {
            final MultiDbChangeClassState state = multiDbChangeClassState_ByClass.get(clazz);

            // Every negative-unid insert of every class is registered before any full params are
            // applied, so an insert may refer to one declared later in the form or of another
            // class.
            if (state.insertMaxIndex != null) {
                if (logger.isDebugEnabled())
                    logger.debug(state.logPrefix + "executeMultiDbChange: insertMaxIndex=" + state.insertMaxIndex);
                for (int i = 0; i <= state.insertMaxIndex; i++) {
                    Object o = ((List) state.pmInsert.get(c)).get(i);
                    if (o instanceof IntUnique) {
                        IntUnique intUnique = (IntUnique) o;
                        if (logger.isDebugEnabled()) logger.debug(state.logPrefix + " insert: " + i + ": " + Logging.toRefString(intUnique));

                        // A negative unid such as -1 is only a form placeholder. It is stored as
                        // the lookup key and then cleared so Hibernate will assign a real id on
                        // save.
                        if (intUnique.getUnid() != null && intUnique.getUnid() < 0) {
                            int unid = intUnique.getUnid();
                            if (logger.isDebugEnabled())
                                logger.debug(state.logPrefix + "Storing in insertLookupByNegativeUnid for class: " + clazz.getName() + " unid=" + unid + ": " + Logging.toRefString(intUnique));
                            state.insertLookupByNegativeUnid.put(intUnique.getUnid(), o);
                            intUnique.setUnid(null);
                            if (logger.isDebugEnabled())
                                logger.debug(state.logPrefix + "Stored in insertLookupByNegativeUnid for class: " + clazz.getName() + " unid=" + unid + ": " + Logging.toRefString(intUnique));
                        }
                    } else {
                        // A non-IntUnique insert cannot be a negative-unid target, so this is
                        // logged and the object stays in the list.
                        logger.warn(state.logPrefix + " insert: " + i + " not IntUnique: " + o.getClass().getName());
                    }
                }
            }
        }

        // Negative ids go to the pending inserts; all other refs are resolved through the session.
        final ObjRefResolver objRefResolver = new NegativeUnidInsert_ObjRefResolver(core.objectModel, multiDbChangeClassState_ByClass, new Session_ObjRefResolver(session), JsonServletCore.logPrefix(webAppAuthenticatedUser));

        // Third pass: apply the full params to inserts, updates and delete shells, so references
        // to placeholder ids point at the pending objects.
        for (Class clazz : MultiDbChange.CLASSES) {
            final MultiDbChangeClassState state = multiDbChangeClassState_ByClass.get(clazz);

            if (state.insertMaxIndex != null) {
                for (int i = 0; i <= state.insertMaxIndex; i++) {
                    Object o = ((List) state.pmInsert.get(c)).get(i);

                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Insert: " + Logging.toRefString(o));

                    Map<String, Object> insertParams = state.insertParamsByIndex.get(i);

                    if (insertParams != null) {
                        try {
                            // May throw the parse and resolution exceptions listed in
                            // isBadRequestException, for example when a ref to -5 has no pending
                            // insert.
                            core.objectModel.uriForm().applyParamsAsDelta(o, insertParams, objRefResolver);
                        } catch (Exception e) {
                            String msg = state.logPrefix + "executeMultiDbChange insert " + clazz.getSimpleName() + "[" + i + "]: offending params: " + insertParams;
                            if (isBadRequestException(e)) {
                                logger.warn(msg);
                            } else {
                                logger.error(msg);
                            }
                            throw e;
                        }

                        // The full params include the placeholder unid again, so it is cleared a
                        // second time; otherwise save would get a negative id.
                        if (o instanceof IntUnique) {
                            IntUnique intUnique = (IntUnique) o;
                            if (intUnique.getUnid() != null && intUnique.getUnid() < 0) {
                                if (logger.isDebugEnabled())
                                    logger.debug(state.logPrefix + "executeMultiDbChange: after applyParamsAsDelta, will clear negative unid: " + Logging.toRefString(o));

                                intUnique.setUnid(null);
                            }
                        }

                        if (logger.isDebugEnabled())
                            logger.debug(state.logPrefix + "executeMultiDbChange: after applyParamsAsDelta: " + Logging.toRefString(o));
                    }
                }
            }

            if (state.updateMaxIndex != null) {
                for (int i = 0; i <= state.updateMaxIndex; i++) {
                    Object o = ((List) state.pmUpdate.get(c)).get(i);

                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Update: " + Logging.toRefString(o));

                    // Recorded before the params are applied, so validation can compare the loaded
                    // version with any version the client sent.
                    state.versionBefore.put(o, getVersion(o));

                    Map<String, Object> updateParams = state.updateParamsByIndex.get(i);

                    if (updateParams != null) {
                        try {
                            // Params are applied to the loaded entity in place; Hibernate does not
                            // write these changes until flush or the update step.
                            core.objectModel.uriForm().applyParamsAsDelta(o, updateParams, objRefResolver);
                        } catch (Exception e) {
                            String msg = state.logPrefix + "executeMultiDbChange update " + clazz.getSimpleName() + "[" + i + "]: offending params: " + updateParams;
                            if (isBadRequestException(e)) {
                                logger.warn(msg);
                            } else {
                                logger.error(msg);
                            }
                            throw e;
                        }

                        if (logger.isDebugEnabled())
                            logger.debug(state.logPrefix + "executeMultiDbChange: after applyParamsAsDelta: " + Logging.toRefString(o));
                    }
                }
            }

            if (state.deleteMaxIndex != null) {
                for (int i = 0; i <= state.deleteMaxIndex; i++) {
                    Object o = ((List) state.pmDelete.get(c)).get(i);

                    if (logger.isDebugEnabled())
                        logger.debug(state.logPrefix + "executeMultiDbChange: Adding " + clazz.getSimpleName() + " to " + state.propertyPrefix + "Delete: " + Logging.toRefString(o));

                    Map<String, Object> deleteParams = state.deleteParamsByIndex.get(i);

                    if (deleteParams != null) {
                        try {
                            core.objectModel.uriForm().applyParamsAsDelta(o, deleteParams, objRefResolver);
                        } catch (Exception e) {
                            String msg = state.logPrefix + "executeMultiDbChange delete " + clazz.getSimpleName() + "[" + i + "]: offending params: " + deleteParams;
                            if (isBadRequestException(e)) {
                                logger.warn(msg);
                            } else {
                                logger.error(msg);
                            }
                            throw e;
                        }

                        if (logger.isDebugEnabled())
                            logger.debug(state.logPrefix + "executeMultiDbChange: after applyParamsAsDelta: " + Logging.toRefString(o));
                    }
                }
            }
        }

        // Fourth pass, with no writes: check delete permissions, then validate inserts and updates
        // for each class, collecting every validation error instead of stopping at the first.
        for (Class clazz : MultiDbChange.CLASSES) {
            final MultiDbChangeClassState state = multiDbChangeClassState_ByClass.get(clazz);

            List deleteResult_PreDb;
            // When delete-all is set for a class, its per-object delete list is skipped entirely.
            if (!multiDbChange_DeleteAll_PreDb(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (Boolean) state.pmDeleteAll.get(c), state.logPrefix)) {
                deleteResult_PreDb = multiDbChange_Delete_PreDb(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (List) state.pmDelete.get(c), state.logPrefix);
            } else {
                deleteResult_PreDb = new ArrayList<>();
            }
            state.deleteResult_PreDb = deleteResult_PreDb;

            // Only after allowDelete successful calls for existing:
            List insertResult_PreDb = multiDbChange_Insert_PreDb(request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, state.propertyPrefix, (List) state.pmInsert.get(c), jsonErrorsResult, state.logPrefix);
            state.insertResult_PreDb = insertResult_PreDb;

            multiDbChange_Update_PreDb(request, webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, state.propertyPrefix, (List) state.pmUpdate.get(c), state.versionBefore, jsonErrorsResult, state.logPrefix);
        }

        // Holds only the saved insert lists, one per class, for the reply.
        MultiDbChangeResult multiDbChangeResult = new MultiDbChangeResult();

        for (Class clazz : MultiDbChange.CLASSES) {
            // No step in this loop adds errors, so the check gives the same answer for every
            // class: either all classes are written or none.
            if (jsonErrorsResult.isEmpty()) {
                final MultiDbChangeClassState state = multiDbChangeClassState_ByClass.get(clazz);

                // Order per class is deletes, then inserts, then updates, so a row deleted and
                // inserted again under the same unique value is removed before the new one is
                // saved.
                if (!multiDbChange_DeleteAll_Db(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (Boolean) state.pmDeleteAll.get(c))) {
                    multiDbChange_Delete_Db(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, state.deleteResult_PreDb, state.logPrefix);
                }
                // The saved objects are reported under the same "xInsert" property name that the
                // request used.
                state.pmInsertResult.set(multiDbChangeResult, multiDbChange_Insert_Db(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, state.insertResult_PreDb, state.logPrefix));
                multiDbChange_Update_Db(webAppAuthenticatedUser, webAppRestrictionEnforcer, session, clazz, (List) state.pmUpdate.get(c));
            }
        }

        JSONObject jsonResult = new JSONObject();

        if (!jsonErrorsResult.isEmpty()) {
            jsonResult.put(ERRORS, jsonErrorsResult);
        }
        // The result is included even with errors, so the error body also shows which properties
        // the reply would have had.
        jsonResult.put("multiDbChangeResult", core.toJsonApiOnly(multiDbChangeResult, webAppRestrictionEnforcer));

        // Throwing after the reply is built lets the error carry the full JSON, including the
        // prefixed field paths.
        if (!jsonErrorsResult.isEmpty()) {
            throw new BadRequestException("Validation errors", jsonResult.toString());
        }

        return jsonResult;
    }

    /**
     * Keeps only the unid, tag and uuid entries with non-null values. For example {"unid": "5",
     * "name": "x"} gives {"unid": "5"}, and a map with none of these keys gives an empty map,
     * which applies no changes.
     */
    static Map onlyIdentifiers(Map src) {
        Map result = new HashMap();
        String[] keys = new String[]{"unid", "tag", "uuid"};
        for (String key : keys) {
            Object value = src.get(key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Returns the version of a Versioned object, and null for null or for any other type.
     */
    @CheckForNull
    private static Integer getVersion(@CheckForNull Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof Versioned) {
            return ((Versioned) o).getVersion();
        } else {
            return null;
        }
    }

    /**
     * Used only to pick the log level: a match means the client sent bad params and is logged as a
     * warning, anything else is logged as an error. The exception is rethrown either way.
     */
    private static boolean isBadRequestException(Exception e) {
        return e instanceof ObjectModelParseException
                || e instanceof DevActionBadRequestException
                || e instanceof UnresolvableObjRefException
                || e instanceof JSONException
                || e instanceof BadRequestCannotApplyDeltaException
                ;
    }
}
