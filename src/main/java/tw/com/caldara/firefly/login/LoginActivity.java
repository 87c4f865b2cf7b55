package tw.com.caldara.firefly.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

import static tw.com.caldara.firefly.credential.OauthTokenHandler.encode;
import static tw.com.caldara.firefly.credential.OauthTokenHandler.requestToken;

/**
 * OAuth web login against the auth host (Pupa.getAuthHostUrl()). The sign-in page is shown in a
 * WebView; when it goes to the "redirect" address the code it carries is exchanged for a token,
 * the account (token + me.php profile) is stored with CallerPref, and the activity returns
 * RESULT_TOKEN with the AccountToken under "tokenstring". Backing out returns 0 (RESULT_CANCELED).
 * targetAction 50001 (startup) shows no page: it renews the stored account's token, or returns
 * RESULT_NO_LOGIN when there is none (or it can no longer be renewed).
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    public static final int RESULT_TOKEN = 31215;
    public static final int RESULT_NO_LOGIN = 12345;

    public static final int ACTION_STARTUP = 50001;
    public static final int ACTION_PASSWORD = 50002;
    public static final int ACTION_FACEBOOK = 50003;
    public static final int ACTION_GOOGLE = 50004;

    protected String mClientId;
    protected String mClientSecret;
    protected String mScope;
    protected String mRedirect;
    protected int mTargetAction;

    private WebView mWebView;
    // Set once the redirect is seen, so shouldOverrideUrlLoading and onPageStarted for the same
    // address start only one exchange.
    private boolean mRedirected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras(getIntent());

        if (mTargetAction == ACTION_STARTUP) {
            new RenewTask().execute();
            return;
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new RedirectClient());
        setContentView(mWebView);
        mWebView.loadUrl(getAuthorizeUrl());
    }

    protected void readExtras(Intent intent) {
        mClientId = intent.getStringExtra("clientId");
        mClientSecret = intent.getStringExtra("clientSec");
        mScope = intent.getStringExtra("scope");
        mRedirect = intent.getStringExtra("redirect");
        mTargetAction = intent.getIntExtra("targetAction", 0);
    }

    protected String getAuthHost() {
        return Pupa.getInstance(getApplicationContext()).getAuthHostUrl();
    }

    /**
     * authorize.php with the client, redirect and scope (left out when none was given), and the
     * way in chosen by targetAction.
     */
    protected String getAuthorizeUrl() {
        StringBuilder url = new StringBuilder(getAuthHost())
                .append("/oauth/authorize.php?response_type=code")
                .append("&client_id=").append(encode(mClientId))
                .append("&redirect_uri=").append(encode(mRedirect));
        if (!StringUtil.isNullOrWhitespace(mScope))
            url.append("&scope=").append(encode(mScope));
        if (mTargetAction == ACTION_FACEBOOK)
            url.append("&provider=facebook");
        else if (mTargetAction == ACTION_GOOGLE)
            url.append("&provider=google");
        else if (mTargetAction == ACTION_PASSWORD)
            url.append("&provider=password");
        return url.toString();
    }

    private class RedirectClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isRedirect(url))
                return false;
            onRedirect(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isRedirect(url)) {
                view.stopLoading();
                onRedirect(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    private boolean isRedirect(String url) {
        return url != null && mRedirect != null && url.startsWith(mRedirect);
    }

    private void onRedirect(String url) {
        if (mRedirected)
            return;
        mRedirected = true;
        String code = Uri.parse(url).getQueryParameter("code");
        if (StringUtil.isNullOrWhitespace(code)) {
            // The sign-in service came back without a code (e.g. the user refused).
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new CodeTask(code).execute();
    }

    /**
     * Exchanges the code at token.php; failure leaves the login page up for another try.
     */
    private class CodeTask extends AsyncTask<Void, Void, Intent> {
        private final String code;
        private Exception _ex;

        CodeTask(String code) {
            this.code = code;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            try {
                String tokenJson = requestToken(getAuthHost(), mClientId, mClientSecret,
                        "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(mRedirect));
                return makeResult(tokenJson);
            } catch (Exception ex) {
                _ex = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent data) {
            if (data != null) {
                setResult(getResultCode(), data);
                finish();
            } else {
                Log.d(TAG, "token exchange failed: " + _ex.getMessage());
                Toast.makeText(LoginActivity.this, "登入失敗，請再試一次", Toast.LENGTH_SHORT).show();
                mRedirected = false;
                mWebView.loadUrl(getAuthorizeUrl());
            }
        }
    }

    /**
     * At startup: renews the stored account with its refresh token (for the scope asked now).
     */
    private class RenewTask extends AsyncTask<Void, Void, Intent> {
        @Override
        protected Intent doInBackground(Void... params) {
            try {
                AccountToken stored = CallerPref.get(LoginActivity.this);
                if (stored == null)
                    return null;
                String refreshToken = JSONUtil.getString(JSONUtil.parseToJSONObject(stored.getTokenString()), "refresh_token");
                if (StringUtil.isNullOrWhitespace(refreshToken))
                    return null;
                String grant = "grant_type=refresh_token&refresh_token=" + encode(refreshToken);
                if (!StringUtil.isNullOrWhitespace(mScope))
                    grant += "&scope=" + encode(mScope);
                return makeResult(requestToken(getAuthHost(), mClientId, mClientSecret, grant));
            } catch (Exception ex) {
                Log.d(TAG, "no automatic login: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent data) {
            if (data != null)
                setResult(RESULT_TOKEN, data);
            else
                setResult(RESULT_NO_LOGIN);
            finish();
        }
    }

    /**
     * Runs in the background with the token.php reply: fetches the profile, stores the account
     * and makes the result data.
     */
    protected Intent makeResult(String tokenJson) throws Exception {
        String accessToken = JSONUtil.getString(JSONUtil.parseToJSONObject(tokenJson), "access_token");
        String meJson = HttpUtil.getString(getAuthHost() + "/services/me.php?access_token=" + encode(accessToken), new Cancelable());
        AccountToken token = new AccountToken(tokenJson, meJson);
        CallerPref.save(this, token);
        Intent data = new Intent();
        data.putExtra("tokenstring", token);
        return data;
    }

    protected int getResultCode() {
        return RESULT_TOKEN;
    }
}
