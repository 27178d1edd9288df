/*
 * Stand-in for the host platform's kd.bos.util.StringUtils.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
