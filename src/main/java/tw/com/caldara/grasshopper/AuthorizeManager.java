package tw.com.caldara.grasshopper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;


import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.onecampusmobile.R;

import static tw.com.caldara.firefly.credential.OauthTokenHandler.encode;

/**
 * The signed-in ("root") account of the auth server: signIn keeps its credential (refresh token)
 * and UUID in SharedPreferences; getAccessToken hands out access tokens per scope list, made from
 * that credential with the refresh grant and kept until they expire. The auth host and the OAuth
 * client are the app's config_auth_* resources.
 */
public class AuthorizeManager {
    private static final String TAG = "AuthorizeManager";
    private static final String PREF_NAME = "grasshopper.authorize";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_UUID = "uuid";
    // + scope list ("" = the root token itself)
    private static final String KEY_TOKEN = "token:";
    private static final String KEY_EXPIRES = "expires:";
    // A kept token is renewed this long before it expires.
    private static final long EXPIRY_MARGIN = 60 * 1000;
    private static final Object LOCK = new Object();

    /**
     * Signs in with a grant of the given type (e.g. "firebase_id_token") and keeps the account;
     * whatever was kept before is dropped first, so after a failure nobody is signed in.
     * Blocking (network): call it off the main thread.
     */
    public static void signIn(Context context, String tokenType, String token) {
        synchronized (LOCK) {
            clear(context);
            try {
                JSONObject json = requestToken(context,
                        "grant_type=" + encode(tokenType) + "&token=" + encode(token));
                String accessToken = JSONUtil.getString(json, "access_token");
                JSONObject me = JSONUtil.parseToJSONObject(HttpUtil.getString(
                        getAuthHost(context) + "/services/me.php?access_token=" + encode(accessToken), new Cancelable()));
                String uuid = JSONUtil.getString(me, "uuid");
                if (StringUtil.isNullOrWhitespace(uuid))
                    throw new IllegalStateException("me.php gave no uuid");
                SharedPreferences.Editor editor = getPref(context).edit();
                editor.putString(KEY_REFRESH_TOKEN, JSONUtil.getString(json, "refresh_token"));
                editor.putString(KEY_UUID, uuid);
                keep(editor, "", json);
                editor.commit();
            } catch (Exception ex) {
                Log.d(TAG, "signIn failed: " + ex.getMessage());
            }
        }
    }

    /**
     * An access token for the comma-separated scopes ("" = the root token); the server grants only
     * the scopes the account holds. A kept token that has not expired is answered at once; on the
     * main thread a kept token is answered even when expired, so the UI does not wait for the
     * network (with nothing kept it is asked for as on any thread). null when nobody is signed in or
     * no token could be had. Never throws.
     */
    public static String getAccessToken(Context context, String scopes) {
        try {
            String scope = scopes == null ? "" : scopes.trim();
            SharedPreferences pref = getPref(context);
            String kept = pref.getString(KEY_TOKEN + scope, null);
            if (kept != null && Looper.myLooper() == Looper.getMainLooper())
                return kept;
            synchronized (LOCK) {
                String refreshToken = pref.getString(KEY_REFRESH_TOKEN, null);
                if (StringUtil.isNullOrWhitespace(refreshToken))
                    return null;
                String token = pref.getString(KEY_TOKEN + scope, null);
                if (token != null && System.currentTimeMillis() < pref.getLong(KEY_EXPIRES + scope, 0))
                    return token;

                String grant = "grant_type=refresh_token&refresh_token=" + encode(refreshToken);
                if (!scope.isEmpty())
                    grant += "&scope=" + encode(scope);
                JSONObject json = requestToken(context, grant);
                SharedPreferences.Editor editor = pref.edit();
                keep(editor, scope, json);
                editor.commit();
                return JSONUtil.getString(json, "access_token");
            }
        } catch (Exception ex) {
            Log.d(TAG, "getAccessToken(" + scopes + ") failed: " + ex.getMessage());
            return null;
        }
    }

    /**
     * UUID of the signed-in account (from me.php at signIn); null when nobody is signed in.
     */
    public static String getRootUserUUID(Context context) {
        return getPref(context).getString(KEY_UUID, null);
    }

    /**
     * Signs out: drops the kept credential, UUID and tokens.
     */
    public static void clear(Context context) {
        getPref(context).edit().clear().commit();
    }

    private static void keep(SharedPreferences.Editor editor, String scope, JSONObject json) {
        long expiresIn = json.optLong("expires_in", 0) * 1000;
        editor.putString(KEY_TOKEN + scope, JSONUtil.getString(json, "access_token"));
        editor.putLong(KEY_EXPIRES + scope, System.currentTimeMillis() + expiresIn - EXPIRY_MARGIN);
    }

    /**
     * POSTs the grant with the app's client to token.php; the reply, which must hold an
     * access_token. An error reply throws.
     */
    private static JSONObject requestToken(Context context, String grant) {
        return JSONUtil.parseToJSONObject(OauthTokenHandler.requestToken(getAuthHost(context),
                context.getString(R.string.config_auth_client_id), context.getString(R.string.config_auth_client_secret), grant));
    }

    private static String getAuthHost(Context context) {
        return context.getString(R.string.config_auth_host_url);
    }

    private static SharedPreferences getPref(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
