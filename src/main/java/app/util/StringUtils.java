/*
 * Static string helpers built on concatenation and StringBuilder; logException appends an
 * exception's toString to a caller-supplied builder that holds the message prefix, then writes the
 * result to the Android error log under the given tag.
 */
package app.util;

import android.util.Log;

/**
 * String building helpers shared by the screens and tasks.
 */
public final class StringUtils {

    /**
     * Private because every member is static, so the class is never instantiated.
     */
    private StringUtils() {
    }

    public static StringBuilder toBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder appendText(String first, String second) {
        return toBuilder(first).append(second);
    }

    /**
     * The builder is changed in place, so text and separator stay in it after the call, and
     * reusing one builder keeps adding to it.
     */
    public static String appendWithSeparator(StringBuilder builder, String text, String separator) {
        return builder.append(text).append(separator).toString();
    }

    public static String appendException(Exception e, StringBuilder builder) {
        return builder.append(e).toString();
    }

    public static void logException(Exception e, StringBuilder builder, String tag) {
        Log.e(tag, appendException(e, builder));
    }
}
