package tw.com.caldara.firefly.util;

import android.util.Base64;

public class Converter {

    /**
     * The number in s, or defaultValue when s is null or not an integer.
     */
    public static int toInteger(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Decodes Base64 text (e.g. a photo) to its bytes.
     */
    public static byte[] fromBase64String(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
