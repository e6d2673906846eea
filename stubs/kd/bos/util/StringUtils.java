// Stand-in for the Kingdee BOS platform: string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
