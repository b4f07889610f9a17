/*
 * Keeps a per-thread set of objects whose validation is passed, each keyed by class name and unid.
 * A thread registers an object, validation then asks about it, and clear ends the exemption.
 */
package z9.validation;

import java.util.HashSet;
import java.util.Set;

/**
 * Objects the current thread changes on purpose in a way validation would refuse (e.g. disabling
 * an expired cred): validation passes them until clear.
 */
public final class DeleteValidationSuppressor {

	/**
	 * Each thread has its own set, so a registration never affects another thread's validation.
	 */
	private static final ThreadLocal<Set<String>> suppressed = ThreadLocal.withInitial(HashSet::new);

	private DeleteValidationSuppressor() {
	}

	public static void register(Class<?> cls, Integer unid) {
		// The key is the exact class name plus ":" plus the unid. A subclass is therefore a
		// different key, and a null unid gives "...:null".
		suppressed.get().add(cls.getName() + ":" + unid);
	}

	public static boolean isSuppressed(Class<?> cls, Integer unid) {
		return suppressed.get().contains(cls.getName() + ":" + unid);
	}

	public static void clear() {
		// Entries stay on the thread until this is called, so pooled threads must call it once
		// their work ends.
		suppressed.get().clear();
	}
}
