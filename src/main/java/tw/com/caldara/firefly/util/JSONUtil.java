package tw.com.caldara.firefly.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json helpers that throw no checked exception.
 */
public class JSONUtil {

    /**
     * The parsed object, or null when s is not a JSON object.
     */
    public static JSONObject parseToJSONObject(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * The parsed array, or null when s is not a JSON array.
     */
    public static JSONArray parseToJSONArray(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * The value of key as text; "" when the object is null or the key is missing or JSON null.
     */
    public static String getString(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key))
            return "";
        return obj.optString(key);
    }

    /**
     * The value of key as a boolean; false when missing or not a boolean.
     */
    public static boolean getBoolean(JSONObject obj, String key) {
        return obj.optBoolean(key);
    }

    public static void put(JSONObject obj, String key, String value) {
        try {
            obj.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
