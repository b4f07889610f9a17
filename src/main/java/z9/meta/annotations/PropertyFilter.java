/*
 * Serialization switch: ALL includes every property, COMMUNITY only @Community-annotated ones.
 */
package z9.meta.annotations;

/**
 * Which properties are serialized: all of them, or only those marked @Community.
 */
public enum PropertyFilter {
	ALL,
	COMMUNITY
}
