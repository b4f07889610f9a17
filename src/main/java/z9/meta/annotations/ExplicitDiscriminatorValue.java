/*
 * Runtime-retained annotation for classes only, with one required string element, the
 * discriminator value, readable by reflection on the subclass.
 */
package z9.meta.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value of its base class's discriminator property that selects this subclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ExplicitDiscriminatorValue {
	String value();
}
