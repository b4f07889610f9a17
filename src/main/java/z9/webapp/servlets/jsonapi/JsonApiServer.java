/*
 * Serves every JsonMethod of the handlers package over Javalin, with one instance of each handler
 * class serving every request. The constructor builds the handlers and maps their annotated
 * methods by path. start registers those paths, and handle runs one request: authenticate, then
 * the handler method in a fresh session whose committed changes a DbChangeCollector records, then
 * commit, publish to the driver coordinator, the queued callbacks and the reply. Any throwable
 * goes to failed, which maps its type to an HTTP status.
 */
package z9.webapp.servlets.jsonapi;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbChangeCollector;
import z9.db.DbFacade;
import z9.drivers.DevActionBadRequestException;
import z9.meta.BadRequestCannotApplyDeltaException;
import z9.meta.ObjectModelParseException;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.om.cred.Cred;
import z9.om.evt.Evt;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.WebAppAuthenticatedUser;
import z9.webapp.auth.WebAppRestrictionEnforcer;
import z9.webapp.servlets.jsonapi.handlers.BaseHandler;
import z9.webserver.BadRequestException;
import z9.webserver.ForbiddenException;
import z9.webserver.NotFoundException;

/**
 * The JSON API on HTTP: every @JsonMethod of every handler in the handlers package, under PREFIX,
 * for GET and POST, with an optional trailing id ("/json/cred/show/12"). A request authenticates
 * as an app-user Cred (HTTP Basic); its handler runs in a session of its own, committed when it
 * returns (then the changes committed reach the drivers and the callbacks run) and rolled back
 * when it throws.
 */
public class JsonApiServer {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(JsonApiServer.class, "z9.webapp.servlets.jsonapi", "JsonApiServer");

	/**
	 * Every route is this prefix followed by a JsonMethod value, e.g. "/cred/show" is served at
	 * "/json/cred/show".
	 */
	public static final String PREFIX = "/json";

	/**
	 * One handler instance and one of its annotated methods; the instance is shared by every
	 * request to that path.
	 */
	private static final class Route {
		final Object handler;
		final Method method;

		Route(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}
	}

	private final JsonServletCore core;
	/**
	 * Keyed by JsonMethod value; a TreeMap, so getPaths and route registration see the paths
	 * sorted.
	 */
	private final Map<String, Route> routes = new TreeMap<>();
	/**
	 * Null until start; stop allows for that.
	 */
	private Javalin javalin;

	/**
	 * Builds one instance per handler class. A handler that declares a (JsonServletCore,
	 * JsonApiCrudOps) constructor gets the shared core and one JsonApiCrudOps shared by all
	 * handlers; any other handler gets the core alone.
	 */
	public JsonApiServer(Z9DaemonGlobals daemonGlobals) throws ReflectiveOperationException {
		core = new JsonServletCore(daemonGlobals);
		final JsonApiCrudOps crud = new JsonApiCrudOps(core);
		for (Class<?> c : handlerClasses()) {
			Object handler;
			try {
				handler = c.getConstructor(JsonServletCore.class, JsonApiCrudOps.class).newInstance(core, crud);
			} catch (NoSuchMethodException e) {
				// A handler with neither constructor throws NoSuchMethodException here, which
				// stops the server's construction.
				handler = c.getConstructor(JsonServletCore.class).newInstance(core);
			}
			// Only methods declared on the class itself are scanned, so an annotated method
			// inherited from a superclass gets no route.
			for (Method m : c.getDeclaredMethods()) {
				final JsonMethod jsonMethod = m.getAnnotation(JsonMethod.class);
				if (jsonMethod != null) {
					// Lets invoke reach handler methods that are not public.
					m.setAccessible(true);
					// Two methods with the same path, in one class or across classes, abort
					// construction rather than one silently replacing the other.
					if (routes.put(jsonMethod.value(), new Route(handler, m)) != null) {
						throw new IllegalStateException("Two handler methods for " + jsonMethod.value());
					}
				}
			}
		}
	}

	/**
	 * The concrete handler classes of the handlers package, as the class path holds them
	 * (folders or jars).
	 */
	static List<Class<?>> handlerClasses() throws ClassNotFoundException {
		final String pkg = BaseHandler.class.getPackageName();
		final String path = pkg.replace('.', '/');
		// A sorted set, so a class found in several class path entries is loaded once, and classes
		// load in name order.
		final Set<String> names = new TreeSet<>();
		try {
			for (URL url : Collections.list(BaseHandler.class.getClassLoader().getResources(path))) {
				if (url.getProtocol().equals("file")) {
					// A folder: every file name in it, subfolders included; the filter below keeps
					// only top-level class files.
					for (File f : new File(url.toURI()).listFiles()) {
						names.add(f.getName());
					}
				} else if (url.getProtocol().equals("jar")) {
					final JarURLConnection connection = (JarURLConnection) url.openConnection();
					// Asks for a JarFile of its own, since the try below closes it.
					connection.setUseCaches(false);
					try (JarFile jar = connection.getJarFile()) {
						for (JarEntry entry : Collections.list(jar.entries())) {
							// Keeps only direct entries of the package: for path "a/b",
							// "a/b/X.class" passes, while "a/b/sub/Y.class" is skipped because it
							// holds another '/'.
							if (entry.getName().startsWith(path + "/") && (entry.getName().indexOf('/', path.length() + 1) < 0)) {
								names.add(entry.getName().substring(path.length() + 1));
							}
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot list the handlers: " + e, e);
		}
		final List<Class<?>> result = new ArrayList<>();
		for (String name : names) {
			// Names with '$' are nested or anonymous classes; they and files that are not classes
			// are skipped.
			if (name.endsWith(".class") && !name.contains("$")) {
				final Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - ".class".length()));
				// Abstract handler bases and classes that are not handlers get no instance.
				if (BaseHandler.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
					result.add(c);
				}
			}
		}
		return result;
	}

	/**
	 * A read-only view of the registered paths, without PREFIX, in sorted order.
	 */
	public Set<String> getPaths() {
		return Collections.unmodifiableSet(routes.keySet());
	}

	public void start(int port) {
		// Routes are added in the configuration callback, so every path is in place before the
		// server accepts requests.
		javalin = Javalin.create(cfg -> {
			cfg.startup.showJavalinBanner = false;
			routes.forEach((path, route) -> {
				final Handler handler = ctx -> handle(ctx, route);
				// Each path is served four ways: GET and POST, each bare and with one trailing
				// segment that handle reads as the id.
				cfg.routes.get(PREFIX + path, handler);
				cfg.routes.post(PREFIX + path, handler);
				cfg.routes.get(PREFIX + path + "/{id}", handler);
				cfg.routes.post(PREFIX + path + "/{id}", handler);
			});
		}).start(port);
		logger.info("JSON API listening on " + javalin.port() + " with " + routes.size() + " methods under " + PREFIX);
	}

	public int getPort() {
		return javalin.port();
	}

	public void stop() {
		if (javalin != null) {
			javalin.stop();
		}
	}

	/**
	 * Runs one request end to end; the steps are ordered so that nothing reaches the drivers, the
	 * callbacks or the client before the handler's transaction commits.
	 */
	private void handle(Context ctx, Route route) {
		final HttpServletRequest request = ctx.req();
		// Set as a request attribute so that getIdBundle in JsonServletCore prefers it to an "id"
		// parameter.
		final String id = ctx.pathParamMap().get("id");
		if (id != null) {
			request.setAttribute(JsonServletCore.ID_ATTRIBUTE, id);
		}
		// Created before the session and passed to openSession so that it records what the session
		// commits.
		final DbChangeCollector collector = new DbChangeCollector(core.objectModel);
		Session session = null;
		try {
			final WebAppAuthenticatedUser user = authenticate(request);
			// A missing or wrong credential is answered with 401 and a Basic challenge before any
			// session is opened.
			if (user == null) {
				ctx.header("WWW-Authenticate", "Basic realm=\"z9\"");
				error(ctx, 401, "Unauthorized");
				return;
			}
			final WebAppRestrictionEnforcer enforcer = new WebAppRestrictionEnforcer(user);
			session = core.dbFacade.getDbMgr().openSession(collector);
			final List<Runnable> callbacks = new ArrayList<>();
			final Object result;
			try {
				// Every handler method must take exactly these five parameters in this order;
				// callbacks lets it queue work to run after the commit.
				result = route.method.invoke(route.handler, request, user, enforcer, session, callbacks);
			} catch (InvocationTargetException e) {
				// Unwraps the handler's own exception so that failed maps it by its real type
				// instead of answering 500.
				throw e.getCause();
			}
			// Commit comes first: if it throws, the catch answers with an error, and neither the
			// callbacks nor the reply run.
			DbFacade.flushAndCommitIfTransactionActive(session);
			publish(collector);
			// Callbacks run after publish, on committed data; one that throws turns the reply into
			// an error although the data stays committed.
			for (Runnable callback : callbacks) {
				callback.run();
			}
			reply(ctx, result);
		} catch (Throwable t) {
			failed(ctx, t);
		} finally {
			// Runs on every path, including the early 401 return.
			core.dbFacade.closeSession(session);
			// What a failed handler committed on its own still reaches the drivers.
			publish(collector);
		}
	}

	/**
	 * The app user whose username and password the request carries, or null.
	 */
	@CheckForNull
	private WebAppAuthenticatedUser authenticate(HttpServletRequest request) {
		final String header = request.getHeader("Authorization");
		if ((header == null) || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		final String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		final int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		// A short session of its own, closed before the handler's session opens.
		try (Session session = core.dbFacade.openSession()) {
			// Looks up at most one cred by exact username. The password is everything after the
			// first ':', so a password may contain colons but a username cannot: "user:a:b" checks
			// password "a:b" for "user".
			final Cred cred = (Cred) session.createCriteria(Cred.class).add(Restrictions.eq("username", decoded.substring(0, colon))).setMaxResults(1).uniqueResult();
			// A cred that is explicitly disabled or past its expiry is refused; a null enabled
			// flag counts as enabled.
			if ((cred == null) || Boolean.FALSE.equals(cred.getEnabled()) || ((cred.getExpires() != null) && cred.getExpires().before(new Date()))
					|| !cred.checkPassword(decoded.substring(colon + 1))) {
				return null;
			}
			return new WebAppAuthenticatedUser(cred);
		}
	}

	/**
	 * Hands the collected events and then the collected changes to the driver coordinator,
	 * skipping whichever list is empty. A failure is logged, not thrown, so a driver error cannot
	 * turn a committed request into an error reply or escape the finally.
	 */
	private void publish(DbChangeCollector collector) {
		try {
			final List<Evt> evts = collector.takeCommittedEvts();
			final List<DbChange> dbChanges = collector.takeCommittedChanges();
			if (!evts.isEmpty()) {
				core.daemonGlobals.driverCoordinator.onEvts(evts);
			}
			if (!dbChanges.isEmpty()) {
				core.daemonGlobals.driverCoordinator.onDbChanges(dbChanges);
			}
		} catch (RuntimeException e) {
			logger.warn("publish: " + e, e);
		}
	}

	private static void reply(Context ctx, @CheckForNull Object result) {
		// An InputStreamResult streams its content with its own content type; a String is sent as
		// XML; anything else is sent as its toString as JSON, and null as "{}".
		if (result instanceof InputStreamResult) {
			final InputStreamResult r = (InputStreamResult) result;
			ctx.contentType(r.contentType);
			if (r.contentDisposition != null) {
				ctx.header("Content-Disposition", r.contentDisposition);
			}
			ctx.result(r.inputStream);
		} else if (result instanceof String) {
			ctx.contentType("application/xml").result((String) result);
		} else {
			ctx.contentType("application/json").result((result == null) ? "{}" : result.toString());
		}
	}

	private static void error(Context ctx, int status, String message) {
		// String.valueOf turns a null message into the text "null", so the body always has an
		// "error" member.
		ctx.status(status).contentType("application/json").result(new JSONObject().put("error", String.valueOf(message)).toString());
	}

	private static void failed(Context ctx, Throwable t) {
		// Client faults map to 400 and forbidden or missing objects to 403 and 404. Everything
		// else becomes a logged 500 whose body carries no exception text.
		if (t instanceof BadRequestException) {
			// A BadRequestException that carries a ready JSON body sends that body as it is.
			final String body = ((BadRequestException) t).getJsonBody();
			if (body != null) {
				ctx.status(400).contentType("application/json").result(body);
			} else {
				error(ctx, 400, t.getMessage());
			}
		} else if (t instanceof ForbiddenException) {
			error(ctx, 403, t.getMessage());
		} else if (t instanceof NotFoundException) {
			error(ctx, 404, t.getMessage());
		} else if ((t instanceof ObjectModelParseException) || (t instanceof BadRequestCannotApplyDeltaException) || (t instanceof UnresolvableObjRefException)
				|| (t instanceof JSONException) || (t instanceof DevActionBadRequestException) || (t instanceof NumberFormatException)) {
			// A NumberFormatException is a number in the request that is none (an index in a key).
			error(ctx, 400, t.getMessage());
		} else {
			logger.error("handle: " + ctx.path() + ": " + t, t);
			error(ctx, 500, "Internal server error");
		}
		// Every failure, mapped or not, also goes to the debug log with the request path.
		if (logger.isDebugEnabled()) {
			logger.debug("handle: " + ctx.path() + ": " + t);
		}
	}
}
