package tw.com.caldara.firefly.credential;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;

/**
 * Keeps the signed-in account's AccountToken in SharedPreferences and builds the objects that call
 * services with it.
 */
public class CallerPref {

    private static final String PREF_NAME = "firefly.caller";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_MY_INFO = "my_info";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static AccountToken get(Context context) {
        SharedPreferences p = prefs(context);
        String token = p.getString(KEY_TOKEN, null);
        if (token == null)
            return null;
        return new AccountToken(token, p.getString(KEY_MY_INFO, null));
    }

    /** Makes the given account the signed-in one (after a login or a token renewal). */
    public static void save(Context context, AccountToken token) {
        prefs(context).edit()
                .putString(KEY_TOKEN, token.getTokenString())
                .putString(KEY_MY_INFO, token.getMyInfoString())
                .apply();
    }

    /** Signs out. */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Replaces only the access token of the signed-in account (a re-authorization returns a bare
     * access token); the refresh token, scope and profile are kept. Does nothing when nobody is
     * signed in.
     */
    public static void resetToken(Context context, String accessToken) {
        AccountToken current = get(context);
        if (current == null)
            return;
        JSONObject json = JSONUtil.parseToJSONObject(current.getTokenString());
        JSONUtil.put(json, "access_token", accessToken);
        save(context, new AccountToken(json.toString(), current.getMyInfoString()));
    }

    public static OauthTokenHandler newTokenHandler(Context context) {
        return new OauthTokenHandler(context, get(context));
    }

    /** A caller for the application (DSNS name or URL) and contract, with the stored token. */
    public static DSACaller newDSACaller(Context context, String dsns, String contract) {
        return new DSACaller(newTokenHandler(context), dsns, contract);
    }
}
