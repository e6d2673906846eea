// Stand-in for the Kingdee BOS platform: multi-language texts (the given text is the only language).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Gives the text back as is, unlike the platform, which looks it up by key for the user's
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
