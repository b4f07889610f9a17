/*
 * Class-file-retained marker for types, methods, fields and constructors, visible to bytecode
 * tools but not to runtime reflection; reason defaults to UNSPECIFIED.
 */
package z9.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or member whose names must stay as written, with the reason they are needed.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface NoObfuscate {
	NoObfuscateReason reason() default NoObfuscateReason.UNSPECIFIED;
}
