/*
 * Gives three guards that differ only in their message: checkParameter names the parameter,
 * checkExpressionValue names the expression, and checkNotNull gives none. areEqual treats two
 * nulls as equal and a single null as unequal.
 */
package runtime;

import java.util.Objects;

/**
 * Null checks at method entry and on platform values; each throws NullPointerException naming what
 * was null.
 */
public final class NullChecks {
    /**
     * Private constructor, so only the static methods are used.
     */
    private NullChecks() {
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void checkExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
