package z9.db;

/**
 * What happened to an object in a DbChange.
 */
public enum DbChangeOp {
	INSERT,
	UPDATE,
	DELETE
}
