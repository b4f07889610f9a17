/*
 * Four constants; NO_CHANGE marks an object for which nothing is sent.
 */
package z9.drivers.sync;

/**
 * What a destination needs for an object: to insert it, update it, delete it, or nothing.
 */
public enum SyncActionType {
    INSERT,
    UPDATE,
    DELETE,
    NO_CHANGE
}
