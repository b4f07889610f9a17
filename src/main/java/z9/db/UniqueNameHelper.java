/*
 * Renames a Dev so that no sibling shares its name. It collects the siblings' names in a set and
 * tries numbered suffixes until one is free.
 */
package z9.db;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import z9.om.dev.Dev;

/**
 * Makes a new object's name unique where it must be.
 */
public final class UniqueNameHelper {
	private UniqueNameHelper() {
	}

	/**
	 * Makes the device's name unique among its siblings (the other physical children of its parent,
	 * or the devices without a parent), adding " (2)", " (3)" ... when it is taken.
	 */
	public static void ensureNameUnique_Dev(@NonNull Dev dev, @NonNull Session session) {
		final Collection<Dev> siblings = (dev.getPhysicalParent() != null) ? dev.getPhysicalParent().getPhysicalChildren()
				: session.createQuery("from Dev where physicalParent is null", Dev.class).list();
		final Set<String> taken = new HashSet<>();
		for (Dev sibling : siblings) {
			// An identity compare skips the dev itself when it is already among its parent's
			// children.
			if (sibling != dev) {
				taken.add(sibling.getName());
			}
		}
		String name = dev.getName();
		// Suffixes are always appended to the original name. Example: with "Door" and "Door (2)"
		// taken, the loop tries "Door (2)" and then settles on "Door (3)".
		for (int i = 2; taken.contains(name); ++i) {
			name = dev.getName() + " (" + i + ")";
		}
		dev.setName(name);
	}
}
