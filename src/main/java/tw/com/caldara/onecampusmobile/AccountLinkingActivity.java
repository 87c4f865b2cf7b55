/*
 * Screen that links another sign-in method to the currently signed-in Firebase user. A tap records
 * the sign-in type and opens either the QR scanner or LoginActivity for password, Google or
 * Facebook sign-in. onActivityResult pulls an access token from the returned result and passes it
 * to startAccountLinking. That method gets the Firebase ID token and calls the linking service in
 * the background; on code "0" it shows a dialog that unsubscribes the old push topic and reopens
 * WelcomeActivity. mSignInType must be set before the result arrives, because it is sent as the
 * type parameter.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.ui.QRCodeHandlerActivity;

public class AccountLinkingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The two request codes tell the launched screens apart in onActivityResult, which ignores any
     * other code.
     */
    private static final int REQUESTCODE_LOGIN = 54321;
    private static final int REQUESTCODE_QRCode = 32154;

    public static final String TAG = "AccountLinkingActivity";
    public static void open(Context context){
        Intent starter = new Intent(context, AccountLinkingActivity.class);
        context.startActivity(starter);
    }

    /**
     * The client credentials and redirect URL are filled from string resources in onCreate and
     * passed to LoginActivity in openLogin.
     */
    private String mClientID = "";
    private String mClientSecret = "";
    private String mRedirectUrl = "";

    private String mSignInType = "";  // google, facebook, email, qrcode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_linking);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.account_linking_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.layoutLinkByQRCode).setOnClickListener(this);
        findViewById(R.id.layoutLinkByEmail).setOnClickListener(this);
        findViewById(R.id.layoutLinkByGoogle).setOnClickListener(this);
        findViewById(R.id.layoutLinkByFb).setOnClickListener(this);

        mClientID = getString(R.string.config_auth_client_id);
        mClientSecret = getString(R.string.config_auth_client_secret);
        mRedirectUrl = getString(R.string.config_auth_client_redirect_url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Closes this screen after the default back handling. The toolbar's up button also ends up
     * here through onSupportNavigateUp.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

        finish();
    }


    @Override
    public void onClick(View view) {
        // Each branch stores the sign-in type before launching, because startAccountLinking later
        // reads mSignInType to build the service URL. Taps on any other view do nothing.
        switch (view.getId()) {
            case R.id.layoutLinkByQRCode : {
                mSignInType = "qrcode";
                startQRCodeScanner();
                break;
            }
            case R.id.layoutLinkByEmail : {
                mSignInType = "email";
                openLogin(LoginActivity.ACTION_PASSWORD);
                break;
            }
            case R.id.layoutLinkByGoogle :{
                mSignInType = "google";
                openLogin(LoginActivity.ACTION_GOOGLE);
                break;
            }
            case R.id.layoutLinkByFb :{
                mSignInType = "facebook";
                openLogin(LoginActivity.ACTION_FACEBOOK);
                break;
            }
            default:
                break;
        }
    }

    private void startQRCodeScanner(){
        Intent intent = new Intent(this, QRCodeHandlerActivity.class);
        startActivityForResult(intent, REQUESTCODE_QRCode);
    }

    /**
     * Starts LoginActivity with the client configuration and the chosen action, and expects its
     * result under REQUESTCODE_LOGIN.
     */
    private void openLogin(int action){
        // 開啟 LoginActivity
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // 需要帶入 Client ID & Secret 給 Login Activity 使用
        loginIntent.putExtra("clientId", mClientID);
        loginIntent.putExtra("clientSec", mClientSecret);
        loginIntent.putExtra("redirect", mRedirectUrl);
        // 將 Target Action 加入 Intent 中
        loginIntent.putExtra("targetAction", action);
        // 提供 web client id 給登入頁面
        loginIntent.putExtra("default_web_client_id", getString(R.string.default_web_client_id));
        // 開啟登入頁面
        startActivityForResult(loginIntent, REQUESTCODE_LOGIN);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // 若回來的 requestCode 與送出的登入頁時一樣，且回傳資料為成功登入，則資料將會存放在 TokenString
        if(requestCode == REQUESTCODE_LOGIN) {
            // Only RESULT_TOKEN and RESULT_CANCELED are handled. Any other result code from login
            // leaves the screen unchanged.
            if (resultCode == LoginActivity.RESULT_TOKEN) {
                // 取得 現在的 user，LoginActivity 會將登入者資訊存放於 TokenString。
                AccountToken user = (AccountToken) data.getExtras().get("tokenstring");
                Log.d(TAG, user.getUserUUID());
                String tokenStr = user.getTokenString();
                // The token string is JSON, and only its access_token value is sent to the linking
                // service.
                JSONObject tokenJson = JSONUtil.parseToJSONObject(tokenStr);
                String access_token = JSONUtil.getString(tokenJson, "access_token");

                startAccountLinking(access_token);
            } else if (resultCode == RESULT_CANCELED) {
                String msg = getString(R.string.account_linking_user_cancel);
                Snackbar.make(findViewById(R.id.layoutRoot), msg, Snackbar.LENGTH_SHORT).show();
            }
        }else if(requestCode == REQUESTCODE_QRCode){
            // The scanner returns the code under this extra key. It is used directly as the access
            // token, with no JSON parsing as in the login path.
            if(resultCode == RESULT_OK){
                String access_token = data.getStringExtra("1campus_action_link_account_code");
                startAccountLinking(access_token);
            }
        }
    }

    /**
     * Requires a signed-in Firebase user, because getCurrentUser() is dereferenced directly.
     * getIdToken(false) reuses the cached ID token while it is still valid.
     */
    private void startAccountLinking(final String _accessToken) {
        final String host = getString(R.string.config_firebase_host);
        Task<GetTokenResult> tokenResultTask = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false);
        tokenResultTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                // If the token fetch fails, nothing happens: no request is sent and no message is
                // shown.
                if(task.isSuccessful()){
                    String id_token = task.getResult().getToken();
                    // The access token goes through OauthTokenHandler.encode before entering the
                    // query, while the ID token and type are inserted as they are. For example,
                    // type "google" ends the URL with &type=google.
                    final String serviceUrl = String.format("%s/account/link?access_token=%s&id_token=%s&type=%s", host, OauthTokenHandler.encode(_accessToken), id_token, mSignInType);
                    AsyncTask<Void, Void, String> linkTask = new AsyncTask<Void, Void, String>() {
                        private String msg = "";
                        // Runs off the main thread, returns the response's code and keeps its
                        // message in msg for onPostExecute. Any exception yields an empty code,
                        // which onPostExecute treats like any other non-"0" code.
                        @Override
                        protected String doInBackground(Void... voids) {
                            try{
                                String jsonStr = HttpUtil.getString(serviceUrl, new Cancelable());
                                JSONObject responseJSON = JSONUtil.parseToJSONObject(jsonStr);
                                String code = JSONUtil.getString(responseJSON, "code");
                                msg = JSONUtil.getString(responseJSON, "message");
                                return code;
                            } catch(Exception e) {
                                return "";
                            }
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            // Only code "0" counts as success. Any other code shows msg, which is
                            // empty if the exception happened before the message was read.
                            if(s.equals("0")){
                                restartApp();
                            }else{
                                Snackbar.make(findViewById(R.id.layoutRoot), msg, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    };
                    linkTask.execute();
                }
            }
        });

    }

    /**
     * Shows a confirmation dialog, and only its positive button acts. That button reads the root
     * user UUID from AuthorizeManager, drops that push topic, and opens WelcomeActivity.
     */
    public void restartApp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.account_linking_success_message)
                .setTitle(R.string.account_linking_success_title);
        dialogBuilder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String rootUserUUID = AuthorizeManager.getRootUserUUID(AccountLinkingActivity.this);

                // 取消訂閱原本的推播主題
                FirebaseMessaging.getInstance().unsubscribeFromTopic(rootUserUUID);

                // These locals only label the two boolean arguments passed to
                // WelcomeActivity.open; both are false here.
                boolean forceToShowInitPage = false;
                boolean showInitPageAfterFirebaseLogin = false;
                WelcomeActivity.open(AccountLinkingActivity.this, forceToShowInitPage, showInitPageAfterFirebaseLogin);
            }
        });
        dialogBuilder.create().show();
    }
}
