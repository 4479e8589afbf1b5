/*
 * Stand-in for the host platform: localised texts. The stand-in has one language, so a text is the
 * one the caller gives.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
