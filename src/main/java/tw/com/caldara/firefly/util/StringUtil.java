package tw.com.caldara.firefly.util;

public class StringUtil {

    /**
     * True for null, "" or a string of whitespace only.
     */
    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.trim().isEmpty();
    }
}
