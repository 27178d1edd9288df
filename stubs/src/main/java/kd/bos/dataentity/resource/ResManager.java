/*
 * Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: knows the default locale
 * only, whose text is the one the caller gives.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }
}
