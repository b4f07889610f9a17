/*
 * Runtime-retained annotation for classes only, readable by reflection; its single required
 * element, exclude, names the feature flag.
 */
package z9.meta.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A type left out of serialization while the named feature flag holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SerializationConditional {
	String exclude();
}
