package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.onecampusmobile.fcm.FCMBundleKeys;
import tw.com.caldara.onecampusmobile.fcm.MessageTempStorage;

/**
 * The launcher: signed in (a Firebase user and the cloud account's UUID) it goes on to
 * MainActivity, otherwise to ChooseSigninActivity. A tap on a push notification comes here with
 * message_id / msg_type and goes on to MainActivity's message preview.
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final String EXTRA_FORCE_INIT_PAGE = "force_to_show_init_page";
    private static final String EXTRA_INIT_PAGE_AFTER_FIREBASE = "show_init_page_after_firebase_login";

    /**
     * Restarts the app through the launcher. forceToShowInitPage signs out first (sign-out, privacy
     * refusal); showInitPageAfterFirebaseLogin drops the cloud sign-in but keeps the Firebase user,
     * so the sign-in page shows again (unlink). Both false re-enter silently (link, role removal).
     */
    public static void open(Context context, boolean forceToShowInitPage, boolean showInitPageAfterFirebaseLogin) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(EXTRA_FORCE_INIT_PAGE, forceToShowInitPage);
        intent.putExtra(EXTRA_INIT_PAGE_AFTER_FIREBASE, showInitPageAfterFirebaseLogin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_FORCE_INIT_PAGE, false)) {
            signOut();
        } else if (intent.getBooleanExtra(EXTRA_INIT_PAGE_AFTER_FIREBASE, false)) {
            clearCloudSignIn();
        }

        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null
                && !StringUtil.isNullOrWhitespace(AuthorizeManager.getRootUserUUID(this));

        String messageId = intent.getStringExtra(FCMBundleKeys.MESSAGE_ID);
        if (!signedIn) {
            startActivity(new Intent(this, ChooseSigninActivity.class));
        } else if (!StringUtil.isNullOrWhitespace(messageId)) {
            // The notification lists every stored message; opening one clears them.
            MessageTempStorage.eraseAll(this);
            Bundle bundle = new Bundle();
            bundle.putString(FCMBundleKeys.MESSAGE_ID, messageId);
            bundle.putString(FCMBundleKeys.MESSAGE_TYPE, intent.getStringExtra(FCMBundleKeys.MESSAGE_TYPE));
            MainActivity.open(this, MainActivity.OPEN_MODE_SHOW_PREVIEW, bundle);
        } else {
            MainActivity.open(this);
        }
        finish();
    }

    private void signOut() {
        String uuid = AuthorizeManager.getRootUserUUID(this);
        if (!StringUtil.isNullOrWhitespace(uuid)) {
            // The push topic is the account's UUID (MainActivity subscribes it).
            FirebaseMessaging.getInstance().unsubscribeFromTopic(uuid);
        }
        FirebaseAuth.getInstance().signOut();
        CallerPref.clear(this);
        clearCloudSignIn();
    }

    private void clearCloudSignIn() {
        AuthorizeManager.clear(this);
        RoleManager roles = RoleManager.getsInstance(this);
        roles.clearAll();
        roles.setCurrentUser(null);
    }
}
