package z9.util;

import java.util.Objects;

public final class NullSafe {

	private NullSafe() {
	}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isNullOrBlank(String s) {
		return (s == null) || s.isBlank();
	}

	/**
	 * The hash code of a null is 0.
	 */
	public static int nullSafeHashCode(Object o) {
		return Objects.hashCode(o);
	}
}
