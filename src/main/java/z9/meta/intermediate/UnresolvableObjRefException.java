/*
 * Checked exception that keeps the failing reference and appends it, through its toString, to the
 * message.
 */
package z9.meta.intermediate;

/**
 * A reference names no object that can be had.
 */
public class UnresolvableObjRefException extends Exception {

	public final ObjRef ref;

	public UnresolvableObjRefException(String message, ObjRef ref) {
		super(message + ": " + ref);
		this.ref = ref;
	}
}
