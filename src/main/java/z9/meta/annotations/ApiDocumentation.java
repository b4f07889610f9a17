/*
 * Runtime-retained annotation carrying documentation text for a type, method or field, readable by
 * reflection.
 */
package z9.meta.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API documentation of a type or property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface ApiDocumentation {
	String value();
}
