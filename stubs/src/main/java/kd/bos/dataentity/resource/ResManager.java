/*
 * Stand-in for the host platform: localised texts. The stand-in has one language, so a text is the
 * one the caller gives, with the arguments given filled into its format specifiers.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
