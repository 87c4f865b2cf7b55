/*
 * Lets the user sign in by phone number, a web login or a scanned QR code, and turns each route
 * into a cloud session before opening the main screen. Phone sign-in goes through FirebaseUI. The
 * web login and the QR code each yield an access token, which signInWithAuthToken trades for a
 * Firebase custom token that signInFirebaseWithCustomIdToken then signs in with. All routes meet
 * in afterFirebaseSignIn, which fetches a fresh Firebase ID token, swaps it for an auth token,
 * signs in through AuthorizeManager, registers the FCM device token and checks Firestore for a
 * privacy-policy agreement. Every screen result arrives through onActivityResult keyed by request
 * code, and the loading frame it raises must be lowered again by each branch that stops the flow.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.NetworkUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.fcm.RegisterDeviceTokenTask;
import tw.com.caldara.onecampusmobile.ui.QRCodeHandlerActivity;

/**
 * 讓使用者選擇登入方式。
 */
public class ChooseSigninActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell which launched screen is answering;
     * RequestCode_FirebaseSignIn is also passed by onClick to replay a sign-in that already
     * exists.
     */
    private static final int REQUESTCODE_OpenQRCodeActivity = 32154;
    private static final int REQUESTCODE_LOGIN = 54321;
    public static final int RequestCode_FirebaseSignIn = 32761;
    private static final int RequestCodeQRCodeSignIn = 32762;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_signin);

        // All three buttons share onClick, which branches on the view id.
        findViewById(R.id.btnGoogleSignIn).setOnClickListener(this);
        findViewById(R.id.btnCellPhoneSignIn).setOnClickListener(this);
        findViewById(R.id.btnQRCodeSignIn).setOnClickListener(this);

        // 隱藏讀取中，顯示選單。
        showLoadingFrame(false);
    }

    @Override
    public void onClick(View v) {
        // With no connection the click is dropped after checkNetworkStatus shows its Snackbar, so
        // no sign-in screen is started offline.
        if (!checkNetworkStatus()) return;

        // The pressed button only matters when no Firebase user is cached; otherwise any of the
        // three skips straight to afterFirebaseSignIn through the RESULT_OK branch, with null data
        // that this branch never reads.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            switch (v.getId()) {
                case R.id.btnCellPhoneSignIn:
                    startCellPhoneSignIn();
                    break;
                case R.id.btnGoogleSignIn:
                    startGoogleSignIn();
                    break;
                case R.id.btnQRCodeSignIn:
                    startQRCodeSignIn();
                    break;
            }
        } else {
            // 偵測出 Firebase Auth 已存在會員資料，直接將狀況帶給 onActivityResult() 模擬登入結果。
            onActivityResult(RequestCode_FirebaseSignIn, Activity.RESULT_OK, null);
        }
    }

    /**
     * 檢查網路狀態，如果現在沒有網路，系統會顯示訊息。
     *
     * @return true: 目前有網路，false: 目前沒有網路。
     */
    private boolean checkNetworkStatus() {
        boolean isConnected = NetworkUtil.isConnected(this);

        if (!isConnected) {
            Snackbar
                    .make(findViewById(android.R.id.content), R.string.welcome_network_failed, BaseTransientBottomBar.LENGTH_SHORT)
                    .show();
        }

        return isConnected;
    }

    /**
     * 以行動電話啟動登入程序。
     */
    private void startCellPhoneSignIn() {
        // The list holds only the phone provider, so FirebaseUI offers phone-number verification
        // alone; its outcome returns under RequestCode_FirebaseSignIn.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig
                        .Builder(PhoneAuthProvider.PROVIDER_ID)
                        .build()
        );
        Intent signInIntent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build();
        startActivityForResult(signInIntent, RequestCode_FirebaseSignIn);
    }

    /**
     * 透過 QR Code 掃描登入。
     */
    private void startQRCodeSignIn() {
        Intent intent = new Intent(this, QRCodeHandlerActivity.class);
        // The scanned result is read back from the "1campus_action_link_account_code" extra in
        // onActivityResult and used as an auth token.
        startActivityForResult(intent, REQUESTCODE_OpenQRCodeActivity);
    }

    /**
     * 以 Google 的帳號登入，啟動後會開啟登入網頁。
     */
    private void startGoogleSignIn() {
        // Client id, secret, redirect URL, scope and the Google web client id are handed to
        // LoginActivity as extras under the keys set below.
        String clientId = getString(R.string.config_auth_client_id);
        String clientSec = getString(R.string.config_auth_client_secret);
        String redirect = getString(R.string.config_auth_client_redirect_url);
        String scope = "User.Mail,User.BasicInfo,User.Application"; // 需要註冊的權限。
        String googleClientId = getString(R.string.default_web_client_id);

        Intent myIntent = new Intent(this, LoginActivity.class);
        myIntent.putExtra("clientId", clientId);
        myIntent.putExtra("clientSec", clientSec);
        myIntent.putExtra("redirect", redirect);
        myIntent.putExtra("scope", scope);
        myIntent.putExtra("targetAction", LoginActivity.ACTION_GOOGLE); // 登入頁面要執行的動作代碼
        myIntent.putExtra("default_web_client_id", googleClientId);

        // LoginActivity answers with RESULT_TOKEN carrying an AccountToken, or with
        // RESULT_CANCELED, both handled in the REQUESTCODE_LOGIN branch.
        startActivityForResult(myIntent, REQUESTCODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loading frame goes up for every result, so each branch that ends the flow calls
        // showLoadingFrame(false), while branches that continue leave it up until the async chain
        // finishes.
        showLoadingFrame(true);

        if (requestCode == RequestCode_FirebaseSignIn) {
            if (resultCode == Activity.RESULT_OK) {
                afterFirebaseSignIn();
            } else {
                // FirebaseUI gives no IdpResponse when the user backs out, so null is reported as
                // a cancel; error codes other than 10 and 20 show no message but still lower the
                // loading frame.
                IdpResponse response = IdpResponse.fromResultIntent(data);
                if (response == null) {
                    Snackbar
                            .make(findViewById(android.R.id.content), "取消操作", BaseTransientBottomBar.LENGTH_SHORT)
                            .show();
                } else {

                    // 10: 沒有網路
                    if (response.getErrorCode() == 10) {
                        Snackbar
                                .make(findViewById(android.R.id.content), R.string.welcome_network_failed, BaseTransientBottomBar.LENGTH_SHORT)
                                .show();
                    }

                    // 20: 未知的錯誤
                    if (response.getErrorCode() == 20) {
                        Snackbar
                                .make(findViewById(android.R.id.content), "不知明的錯誤", BaseTransientBottomBar.LENGTH_SHORT)
                                .show();
                    }
                }

                showLoadingFrame(false);
            }
        } else if (requestCode == REQUESTCODE_OpenQRCodeActivity) {
            // 當 QR Code 頁面有回應時。
            // 收到 QR Code Scanner 的回應。
            if (resultCode != Activity.RESULT_OK) {
                showLoadingFrame(false);
                return;
            }

            // 取得要註冊的 code。
            String authToken = data.getStringExtra("1campus_action_link_account_code");
            // The scanned code takes the same path as a web-login access token.
            signInWithAuthToken(authToken);
        } else if (requestCode == REQUESTCODE_LOGIN) {
            // 當登入頁面有回應時。
            // 收到登入頁面的回應。

            // 31215: 登入頁面回傳了 token
            if (resultCode == LoginActivity.RESULT_TOKEN) {
                // The extras hold an AccountToken under "tokenstring" whose string is JSON; only
                // its access_token field is used, so {"access_token":"abc", ...} sends "abc" to
                // signInWithAuthToken.
                Bundle tokenBundle = data.getExtras();
                AccountToken token = (AccountToken) tokenBundle.get("tokenstring");
                String tokenString = token.getTokenString();
                JSONObject jsonData = JSONUtil.parseToJSONObject(tokenString);
                String access_token = JSONUtil.getString(jsonData, "access_token");

                signInWithAuthToken(access_token);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 取消操作
                String errorString = getString(R.string.account_linking_user_cancel);
                Snackbar.make(findViewById(R.id.layoutRoot), errorString, BaseTransientBottomBar.LENGTH_SHORT).show();
                showLoadingFrame(false);
            }
        } else if (requestCode == ShowPrivacyPolicyActivity.PRIVACY_POLICY_REQUEST_CODE // 隱私權條款頁面的 request code
                && resultCode == Activity.RESULT_OK) {

            // 使用者同意隱私權條款，開啟首頁
            MainActivity.open(this);
        } else if (requestCode == ShowPrivacyPolicyActivity.PRIVACY_POLICY_REQUEST_CODE) {
            showLoadingFrame(false);
        }
    }

    /**
     * 透過 auth token 取得登入憑證，並進一步登入 Firebase。
     *
     * @param authToken
     */
    private void signInWithAuthToken(String authToken) {
        // The token is encoded with OauthTokenHandler.encode before it is placed in the query
        // string of the authenticate endpoint on the configured Firebase host.
        String serviceUrl = String.format(
                "%s/account/authenticate?access_token=%s",
                getString(R.string.config_firebase_host),
                OauthTokenHandler.encode(authToken));

        // The request runs off the main thread; doInBackground returns either the custom token or
        // an empty string, and on failure keeps the exception in _ex for onPostExecute to report.
        new AsyncTask<Void, Void, String>() {
            private Exception _ex;
            private String msg = "";

            @Override
            protected String doInBackground(Void... params) {

                try {
                    String rsp = HttpUtil.getString(serviceUrl, new Cancelable());
                    JSONObject jsonObject = JSONUtil.parseToJSONObject(rsp);

                    String idToken = JSONUtil.getString(jsonObject, "idToken");
                    // A missing or blank idToken means the server replied with an error body; its
                    // "message" becomes the exception text, so a reply whose message is "expired"
                    // ends as a Snackbar reading expired.
                    if (StringUtil.isNullOrWhitespace(idToken)) {

                        String code = JSONUtil.getString(jsonObject, "code");
                        String message = JSONUtil.getString(jsonObject, "message");

                        throw new Exception(message);
                    }

                    return idToken; //涵是成功無誤，要直接返回token。
                } catch (Exception e) {

                    _ex = e;
                    // Any failure, including the HTTP call or JSON parsing, becomes an empty
                    // result so onPostExecute takes its error branch on the main thread.
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String customIdToken) {
                super.onPostExecute(customIdToken);

                // A non-blank token continues to Firebase sign-in with the loading frame still
                // shown; a blank one lowers it and shows the stored exception text, or a generic
                // message when none was kept.
                if (!StringUtil.isNullOrWhitespace(customIdToken)) {
                    signInFirebaseWithCustomIdToken(customIdToken);
                } else {
                    showLoadingFrame(false);

                    String message = _ex == null ? "發生錯誤" : _ex.getLocalizedMessage();
                    Snackbar
                            .make(findViewById(android.R.id.content), message, BaseTransientBottomBar.LENGTH_SHORT)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * 顯示 Loading 畫面。
     *
     * @param display true: 要顯示，false:要隱藏。
     */
    private void showLoadingFrame(boolean display) {
        // The menu and the loading frame are always set to opposite visibility, so exactly one of
        // them shows.
        findViewById(R.id.chooseSignInMethod).setVisibility(display ? View.GONE : View.VISIBLE);
        findViewById(R.id.frameLoading).setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * 將取得的 Custom Token 帶給 Firebase Auth 並登入，進而取得 firebaseIdToken 的登入動作。
     *
     * @param customAuth
     */
    private void signInFirebaseWithCustomIdToken(String customAuth) {
        FirebaseAuth.getInstance()
                .signInWithCustomToken(customAuth)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The task outcome is not inspected here; afterFirebaseSignIn judges
                        // success by whether FirebaseAuth now has a current user, so a failed
                        // sign-in lands in its error branch.
                        afterFirebaseSignIn();
                    }
                });
    }

    /**
     * 當登入 Firebase 成功後，取得 IdToken，並且再取得 UUID 的動作。
     */
    private void afterFirebaseSignIn() {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Passing true forces Firebase to issue a fresh ID token instead of returning a cached
            // one.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        signInAuthWithFirebaseToken(idToken);
                    } else {
                        showLoadingFrame(false);
                        Snackbar
                                .make(findViewById(android.R.id.content), "登入結果回傳錯誤", BaseTransientBottomBar.LENGTH_SHORT)
                                .show();
                    }
                }
            });

        } else {
            showLoadingFrame(false);
            Snackbar
                    .make(findViewById(android.R.id.content), "登入結果回傳錯誤", BaseTransientBottomBar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 將從 Firebase Auth 取得 FirebaseIdToken，帶入 Auth 取得會員資料並進行登入。
     *
     * @param firebaseIdToken
     */
    private void signInAuthWithFirebaseToken(final String firebaseIdToken) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // The Firebase ID token goes into the URL path; the "token" field of the JSON
                // reply is the auth token handed to AuthorizeManager.signIn with the
                // "firebase_id_token" type.
                String strurl = String.format(
                        "https://auth-functions.example/account/get_auth_token/%s",
                        firebaseIdToken);

                // 註冊
                JSONObject jso = JSONUtil
                        .parseToJSONObject(HttpUtil.getString(strurl, new Cancelable()));
                String auth_token = JSONUtil.getString(jso, "token");

                // 簽入到雲端。
                AuthorizeManager.signIn(ChooseSigninActivity.this, "firebase_id_token", auth_token);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The UUID is read only after doInBackground's signIn has returned; a blank one
                // stops the flow before device registration and the privacy check.
                String uuid = AuthorizeManager.getRootUserUUID(ChooseSigninActivity.this);

                if (StringUtil.isNullOrWhitespace(uuid)) {
                    // 無法取得 UUID 時，不應該繼續往下執行。
                    Snackbar
                            .make(findViewById(android.R.id.content), "取得 UUID 時發生錯誤", BaseTransientBottomBar.LENGTH_SHORT)
                            .show();
                } else {
                    String FCMDeviceToken = FirebaseInstanceId.getInstance().getToken();
                    // Registration runs on THREAD_POOL_EXECUTOR so it does not queue behind other
                    // AsyncTasks on the default serial executor, and it is not awaited before the
                    // privacy check starts.
                    new RegisterDeviceTokenTask(ChooseSigninActivity.this, FCMDeviceToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // 檢查使用者是否已經同意隱私權條款，如果尚了未同意過，直接開行條款說明書。
                    checkPrivacyPolicy(uuid);
                }

                // The loading frame is lowered on both branches, while the Firestore query started
                // by checkPrivacyPolicy may still be running.
                showLoadingFrame(false);
            }
        }.execute();
    }

    /**
     * 檢查使用者是否已經同意隱私權條款，如果尚了未同意過，直接開行條款說明書。
     *
     * @param uuid
     */
    private void checkPrivacyPolicy(final String uuid) {

        // Any document in the privacy collection whose uuid field equals the user's UUID counts as
        // agreement; the loop stops at the first one, so zero documents means not agreed and one
        // or more means agreed.
        FirebaseFirestore
                .getInstance()
                .collection("app.1campus.privacy")
                .whereEqualTo("uuid", uuid)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {
                            boolean hasAgreed = false;
                            QuerySnapshot qSnapshot = task.getResult();

                            // 檢查是否找到了會員資料
                            for (QueryDocumentSnapshot item : qSnapshot) {
                                hasAgreed = true;
                                break;
                            }

                            if (hasAgreed) {
                                MainActivity.open(ChooseSigninActivity.this);
                            } else {
                                openPrivacyPolicy();
                            }
                        } else {
                            // 連線失敗，預防起見，就當作沒填寫過重新開啟。
                            openPrivacyPolicy();
                        }
                    }
                });
    }

    private void openPrivacyPolicy() {
        // The result returns under PRIVACY_POLICY_REQUEST_CODE, where RESULT_OK opens MainActivity
        // and any other result only lowers the loading frame.
        Intent intent = ShowPrivacyPolicyActivity.makeIntent(this, false);
        startActivityForResult(intent, ShowPrivacyPolicyActivity.PRIVACY_POLICY_REQUEST_CODE);
    }

}
