/*
 * Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String join(Object[] values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            joined.append(i == 0 ? "" : separator).append(values[i]);
        }
        return joined.toString();
    }
}
