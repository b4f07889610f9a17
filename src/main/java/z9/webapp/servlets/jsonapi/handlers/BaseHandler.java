/*
 * Holds the servlet core it is built with in a final field that every handler subclass shares.
 */
package z9.webapp.servlets.jsonapi.handlers;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.webapp.servlets.jsonapi.JsonServletCore;

/**
 * A JSON API handler: its @JsonMethod methods are served by JsonApiServer.
 */
public abstract class BaseHandler {

	protected final JsonServletCore core;

	protected BaseHandler(@NonNull JsonServletCore core) {
		this.core = core;
	}
}
