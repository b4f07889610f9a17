/*
 * Marks a handler method as served at the given path; runtime retention lets JsonApiServer find it
 * by reflection.
 */
package z9.webapp.servlets.jsonapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON API path ("/type/action") a handler method serves, under the API's prefix; a trailing
 * path segment is the id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonMethod {
	String value();
}
