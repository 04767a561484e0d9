// Stands in for the platform's resource manager; this stand-in has no translations, so a text is its own.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
