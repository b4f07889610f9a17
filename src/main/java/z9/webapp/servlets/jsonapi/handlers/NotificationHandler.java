/*
 * Serves the notification endpoints for the authenticated user. list and count look up the
 * NotificationQueue rows whose owner username matches the caller, take the first one, and query
 * its notifications not flagged consumed, narrowed by the restriction enforcer's viewable
 * criteria. show and consume hand the request to the shared CRUD operations. markRead loads one
 * notification by its id bundle, checks update permission before and after setting the read flag,
 * validates it, and only then stamps and updates it in the open transaction.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONObject;

import z9.db.CriteriaBuilder;
import z9.db.DbFacade;
import z9.meta.ClassMeta;
import z9.meta.annotations.PropertyFilter;
import z9.om.ChangeTracked;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueue;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.IdBundle;
import z9.webapp.servlets.jsonapi.JsonApiCrudOps;
import z9.webapp.servlets.jsonapi.JsonMethod;
import z9.webapp.servlets.jsonapi.JsonServletCore;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;

/**
 * Handles API actions related to user notifications.
 * <p>
 * Handled methods:
 * /notification/list
 * /notification/count
 * /notification/show
 * /notification/markRead
 * /notification/consume
 */
public final class NotificationHandler extends BaseHandler {
	private static final Logger	logger	= LogManager.getLogger(NotificationHandler.class);
	/**
	 * Page size used when the request has no max parameter; a negative max sent by the client
	 * disables the limit entirely.
	 */
	private static final int		DEFAULT_MAX_NOTIFICATION	= 100;
	private static final boolean	NOTIFICATION_CONSUME_DELETES	= true;
	/**
	 * Shared CRUD operations, used here only by show and consume.
	 */
	private final JsonApiCrudOps	crud;

	/**
	 * Handler constructor.
	 *
	 * @param core a non-null servlet core instance
	 * @param crud a non-null JsonApiCrudOps instance
	 */
	public NotificationHandler(@NonNull final JsonServletCore core, @NonNull final JsonApiCrudOps crud) {
		super(core);
		this.crud = crud;
	}

	/**
	 * Returns a list of Notifications.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception called from handler
	 */
	@JsonMethod(value = "/notification/list")
	Object listNotification(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		if(!e.allowViewClass(Notification.class)) {
			logger.info(JsonServletCore.logPrefix(u) + "listNotification: !allowViewClass(" + Notification.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}
		// Offset stays null when absent, so no first-result is set on the query and no offset key
		// is echoed in the response.
		@Nullable final Integer offset = HTTP.getOptionalNonNegativeIntegerParameter(request, "offset", null);
		final int max = HTTP.getOptionalIntegerParameter(request, "max", DEFAULT_MAX_NOTIFICATION);
		// Only the exact value "asc" gives ascending order; an absent parameter or any other
		// value, such as "ASC", falls back to descending.
		final boolean ascending = NullSafe.equals(HTTP.getOptionalStringParameter(request, "order", "desc"), "asc");
		@NonNull final String username = u.getUsername();
		// The queue list is ordered by unid before get(0) picks from it, so a user with several
		// queues gets the same one on every call.
		final List<NotificationQueue> notificationQueues = DbFacade.orderByUnidAsc(session.createCriteria(NotificationQueue.class)
			.add(Restrictions.eq("ownerCred.username", username)))
			.list();
		List listResult;
		@Nullable Long objCount;
		// A user with no queue gets an empty list and a count of zero, and no Notification query
		// is run.
		if(notificationQueues.isEmpty()) {
			listResult = new ArrayList();
			objCount = 0L;
		}
		else {
			if(notificationQueues.size() > 1) {
				logger.warn(JsonServletCore.logPrefix(u) + "multiple NotificationQueue for username=" + username);
			}
			@NonNull final NotificationQueue notificationQueue = notificationQueues.get(0);
			// Starting from viewableCriteria means the enforcer's visibility rules are applied
			// inside the query, before paging.
			final CriteriaBuilder criteria = e.viewableCriteria(DbFacade.createCriteriaBuilder(session, Notification.class), Notification.class);
			criteria.add(Restrictions.eq("queue.unid", notificationQueue.getUnid()));
			// Notifications marked consumed are hidden from both the page and the count.
			criteria.add(Restrictions.ne("consumed", true));
			if(offset != null) {
				criteria.setFirstResult(offset);
			}
			// With max=-1 no row limit is set and, below, no max key is written to the response.
			if(max >= 0) {
				criteria.setMaxResults(max);
			}
			if(ascending) {
				// Ordering by unid gives a stable sequence across pages, so offset-based paging
				// does not skip or repeat rows between calls.
				criteria.addOrder(Property.forName("unid").asc());
			}
			else {
				criteria.addOrder(Property.forName("unid").desc());
			}
			// viewableSublist filters the fetched page again, so the list may hold fewer rows than
			// max even when more exist.
			listResult = e.viewableSublist(criteria.list());
			// The count uses a second query with the same queue and consumed restrictions but no
			// offset, limit or order, so it reports the total. For example, 250 unconsumed rows
			// with offset 200 and max 100 return 50 instances and a count of 250.
			final CriteriaBuilder countCriteria = e.viewableCriteria(DbFacade.createCriteriaBuilder(session, Notification.class), Notification.class);
			countCriteria.add(Restrictions.eq("queue.unid", notificationQueue.getUnid()));
			countCriteria.add(Restrictions.ne("consumed", true));
			objCount = ((Number) countCriteria.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
		}
		// The format check runs after the queries; only a missing or blank format, or "json", is
		// accepted.
		final String fmt = HTTP.getOptionalStringParameter(request, "format", null);
		if(!NullSafe.isNullOrBlank(fmt) && !fmt.equals("json")) {
			throw new BadRequestException("format not supported: " + fmt);
		}
		@NonNull final JSONObject jsonResult = new JSONObject();
		if(offset != null) {
			jsonResult.put("offset", (int) offset);
		}
		if(max >= 0) {
			jsonResult.put("max", max);
		}
		if(objCount != null) {
			// The long count is narrowed to int for the JSON body.
			jsonResult.put("count", objCount.intValue());
		}
		// The optional propertyFilter parameter is converted to the enum and passed to core.toJson
		// along with the enforcer.
		final PropertyFilter propertyFilter = JsonServletCore.fromEnumStr(PropertyFilter.class, HTTP.getOptionalStringParameter(request, "propertyFilter", null));
		jsonResult.put("instanceList", core.toJson(listResult, e, propertyFilter));
		return jsonResult;
	}

	/**
	 * Returns the number of Notifications.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception called from handler
	 */
	@JsonMethod(value = "/notification/count")
	Object countNotification(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		if(!e.allowViewClass(Notification.class)) {
			logger.info(JsonServletCore.logPrefix(u) + "countNotification: !allowViewClass(" + Notification.class.getSimpleName() + ")");
			throw new ForbiddenException();
		}
		@NonNull final String username = u.getUsername();
		final List<NotificationQueue> notificationQueues = DbFacade.orderByUnidAsc(session.createCriteria(NotificationQueue.class)
			.add(Restrictions.eq("ownerCred.username", username)))
			.list();
		long objCount;
		// As in list, a user without a queue gets zero without querying notifications.
		if(notificationQueues.isEmpty()) {
			objCount = 0L;
		}
		else {
			if(notificationQueues.size() > 1) {
				logger.warn(JsonServletCore.logPrefix(u) + "multiple NotificationQueue for username=" + username);
			}
			@NonNull final NotificationQueue notificationQueue = notificationQueues.get(0);
			final CriteriaBuilder criteria = e.viewableCriteria(DbFacade.createCriteriaBuilder(session, Notification.class), Notification.class);
			criteria.add(Restrictions.eq("queue.unid", notificationQueue.getUnid()));
			criteria.add(Restrictions.ne("consumed", true));
			// A row-count projection returns the number of matching rows without loading the
			// notifications themselves.
			objCount = ((Number) criteria.getCriteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
		}
		final String fmt = HTTP.getOptionalStringParameter(request, "format", null);
		if(!NullSafe.isNullOrBlank(fmt) && !fmt.equals("json")) {
			throw new BadRequestException("format not supported: " + fmt);
		}
		@NonNull final JSONObject jsonResult = new JSONObject();
		// The key here is instanceCount, while list reports the same figure under count.
		jsonResult.put("instanceCount", (int) objCount);
		return jsonResult;
	}

	/**
	 * Shows a specific Notification.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/notification/show")
	Object showNotification(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Unlike list and count, no class-level view check is made here before delegating.
		return crud.getByType(Notification.class, request, u, e, session, postCommitActions);
	}

	/**
	 * Marks a Notification as "read".
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/notification/markRead")
	Object markReadNotification(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		final Class<Notification> domainClass = Notification.class;
		// The class must be registered in the object model; otherwise the request fails with
		// IllegalArgumentException before any permission check.
		@Nullable final ClassMeta<Notification> cm = core.objectModel.findByPojoClass(domainClass);
		if(cm == null) {
			throw new IllegalArgumentException("Illegal type parameter: " + domainClass);
		}
		if(!e.allowUpdateClass(domainClass)) {
			logger.info(JsonServletCore.logPrefix(u) + "markReadNotification: !allowUpdateClass(" + domainClass.getSimpleName() + ")");
			throw new ForbiddenException();
		}
		@NonNull final IdBundle<Notification> idBundle = core.getIdBundle(domainClass, request);
		// The transaction is opened before the load so that the read, the change and
		// session.update happen in the same transaction.
		DbFacade.beginTransactionIfNotActive(session);
		@Nullable final Notification o = JsonServletCore.getByIdBundle(Notification.class, idBundle, session);
		if(o == null) {
			// An id bundle that matches no row yields a not-found response.
			throw new NotFoundException();
		}
		// Checking permission on the unchanged object stops a caller from updating a notification
		// they may not touch.
		if(!core.allowUpdate(domainClass, e, o)) {
			logger.info(JsonServletCore.logPrefix(u) + "markReadNotification(" + domainClass.getSimpleName() + "): !core.allowUpdate()");
			throw new ForbiddenException();
		}
		o.setNotificationRead(true);
		// The second check runs on the object with the read flag set, so the resulting state must
		// also be permitted.
		if(!core.allowUpdate(domainClass, e, o)) {
			logger.info(JsonServletCore.logPrefix(u) + "markReadNotification(" + domainClass.getSimpleName() + "): !core.allowUpdate()");
			throw new ForbiddenException();
		}
		// Auto properties are filled before validation so that the validator sees the final
		// values.
		DbFacade.setAutoProperties(o);
		// A null result means no validation errors; any non-null array blocks the update.
		@Nullable final JSONArray jsonErrors = core.validate(o, null, request, u);
		if(jsonErrors == null) {
			if(o instanceof ChangeTracked) {
				// The modifier recorded is the username from the enforcer's event credential, not
				// the username u.
				DbFacade.setLastModified((ChangeTracked) o, new Date(), e.getWebAppAuthenticatedUser().getEvtCredRef().getUsername());
			}
			session.update(o);
		}
		@NonNull final JSONObject jsonResult = new JSONObject();
		if(jsonErrors != null) {
			jsonResult.put("errors", jsonErrors);
		}
		// The serialized instance is included even when validation failed, so the client sees the
		// rejected state.
		jsonResult.put("instance", core.toJson(o, e));
		if(jsonErrors != null) {
			// On validation failure the whole body, errors plus instance, is carried in a
			// BadRequestException instead of being returned.
			throw new BadRequestException("Validation errors", jsonResult.toString());
		}
		return jsonResult;
	}

	/**
	 * Consumes (deletes) a Notification.
	 *
	 * @param request servlet request
	 * @param u authenticated user
	 * @param e restriction enforcer
	 * @param session Hibernate Session
	 * @param postCommitActions list of Runnables
	 * @return JSONObject
	 * @throws Exception as necessary
	 */
	@JsonMethod(value = "/notification/consume")
	Object consumeNotification(
			final HttpServletRequest	request,
			final WebAppAuthenticatedUser	u,
			final WebAppRestrictionEnforcer	e,
			final Session				session,
			final List<Runnable>		postCommitActions)
		throws Exception {
		// Consuming a notification deletes it through the shared CRUD delete path rather than
		// setting its consumed flag.
		return crud.deleteByType(Notification.class, request, u, e, session, postCommitActions);
	}
}
