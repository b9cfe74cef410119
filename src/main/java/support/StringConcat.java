/*
 * Static string joining. For example, join(5, "<", ">") gives "<5>", and a null value prints as
 * null.
 */
package support;

public final class StringConcat {
    private StringConcat() {
    }

    /** The value's text between before and after. */
    public static String join(Object value, String before, String after) {
        return before + value + after;
    }
}
