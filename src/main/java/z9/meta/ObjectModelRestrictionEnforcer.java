/*
 * Single-predicate callback: allowView returns true when an object may be shown.
 */
package z9.meta;

/**
 * Decides which objects a user may see when the object model serializes for that user.
 */
public interface ObjectModelRestrictionEnforcer {

	boolean allowView(Object obj);
}
