/*
 * Null-safe equality and three-way ordering helpers; the Object overload puts null before any
 * non-null value and falls back to compareTo for a Comparable first argument.
 */
package norterex;

import java.util.Objects;

/**
 * Null-safe equality and ordering.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Nulls first; Comparables by {@code compareTo}; anything else is equal. */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        // Only the first argument is checked, so a non-Comparable value compares as equal to any
        // non-null value.
        return a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : 0;
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compare(boolean a, boolean b) {
        return Boolean.compare(a, b);
    }
}
