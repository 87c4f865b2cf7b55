package tw.com.caldara.firefly.credential;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.dsutil.DSScope;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

/**
 * The OAuth token of the signed-in account (a snapshot taken from CallerPref): gives its access
 * token, lists the applications it reaches and renews it at the sign-in service (Pupa's
 * oauth_host_url, client_id and client_secret).
 */
public class OauthTokenHandler {
    private final Context context;
    private AccountToken token;

    OauthTokenHandler(Context context, AccountToken token) {
        this.context = context;
        this.token = token;
    }

    String getAccessToken() {
        if (token == null)
            return null;
        return JSONUtil.getString(JSONUtil.parseToJSONObject(token.getTokenString()), "access_token");
    }

    /**
     * The DSNS names of the account's application references that the token's scope opens for the
     * contract ("*:contract" or "name:contract"). The references are read from the sign-in service
     * (so that one added since the sign-in is included), or from the stored profile when that read
     * fails.
     */
    public List<String> listAppRef(String contract) {
        List<String> result = new ArrayList<String>();
        if (token == null)
            return result;

        JSONObject me = null;
        try {
            me = JSONUtil.parseToJSONObject(HttpUtil.getString(Pupa.getInstance(context).getAuthHostUrl()
                    + "/services/me.php?access_token=" + encode(getAccessToken()), new Cancelable()));
        } catch (RuntimeException ex) {
            // offline or token no longer accepted: use the stored profile
        }
        if (me == null || !me.has("application"))
            me = JSONUtil.parseToJSONObject(token.getMyInfoString());
        JSONArray apps = me == null ? null : me.optJSONArray("application");
        if (apps == null)
            return result;

        List<DSScope> scopes = DSScope.parse(
                JSONUtil.getString(JSONUtil.parseToJSONObject(token.getTokenString()), "scope"));
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            String name = app == null ? null : app.optString("ap_name", null);
            if (StringUtil.isNullOrWhitespace(name))
                continue;
            for (DSScope scope : scopes) {
                boolean granted = "*".equals(scope.getApplication())
                        ? contract.equals(scope.getContract())
                        : scope.validScope(name, contract);
                if (granted) {
                    result.add(name);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Exchanges the refresh token for a new token and stores it as the signed-in account's. Returns
     * the new access token; a refused or failed exchange is a ConnectException.
     */
    public String renewAccessToken() {
        if (token == null)
            throw new ConnectException("Not signed in");
        Pupa pupa = Pupa.getInstance(context);
        String reply;
        try {
            reply = requestToken(pupa.getAuthHostUrl(), pupa.getClientID(), pupa.getClientSecret(), "grant_type=refresh_token"
                    + "&refresh_token=" + encode(JSONUtil.getString(JSONUtil.parseToJSONObject(token.getTokenString()), "refresh_token")));
        } catch (RuntimeException ex) {
            throw new ConnectException(ex.getMessage(), ex);
        }

        token = new AccountToken(reply, token.getMyInfoString());
        CallerPref.save(context, token);
        return getAccessToken();
    }

    /**
     * POSTs a grant (form fields without the client's) to token.php; the JSON reply, which must
     * hold an access_token. An error reply throws.
     */
    public static String requestToken(String authHost, String clientId, String clientSecret, String grant) {
        String form = grant + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret);
        String reply = HttpUtil.postDataForString(authHost + "/oauth/token.php", form, 30 * 1000, new Cancelable(), null);
        JSONObject json = JSONUtil.parseToJSONObject(reply);
        if (StringUtil.isNullOrWhitespace(JSONUtil.getString(json, "access_token")))
            throw new IllegalStateException("No access_token from token.php: " + reply);
        return reply;
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
