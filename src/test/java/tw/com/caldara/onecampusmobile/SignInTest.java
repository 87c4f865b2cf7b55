/*
 * Runs the app's sign-in flows on Robolectric: the launcher's routing, phone, account-page and QR
 * sign-in, and the privacy consent. Each test drives screens with the statically imported AppRun
 * helpers and judges the outcome by the activity started next and the root user UUID that
 * AuthorizeManager then holds. Robolectric does not hand a child screen's result back to its
 * caller, so the tests pass each result to the sign-in screen with receiveResult.
 */
package tw.com.caldara.onecampusmobile;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.login.LoginActivityTest;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.ui.QRCodeHandlerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.AppRun.*;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.TEACHER;

/** Jobs S1-S5: the launcher, the three ways to sign in, the privacy consent. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The application from AppRun.start, used to grant permissions, call WelcomeActivity.open and
     * read AuthorizeManager.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the state AppRun.start sets up.
        app = AppRun.start();
    }

    @Test
    public void launcherOpensSignInOrMainAndRestarts() throws Exception {
        // With no one signed in, the launcher's first target is the sign-in screen.
        assertEquals(ChooseSigninActivity.class.getName(), launch().getComponent().getClassName());

        // Signed in as ChooseSigninActivity leaves it: a Firebase user and the cloud account.
        FirebaseAuth.getInstance().signInWithCustomToken("custom:" + PARENT);
        ServicesTabSupport.signInCloud(app, PARENT);
        // With both sign-in parts in place, the same launch now goes to MainActivity as PARENT.
        assertMain(launch(), PARENT);

        // Link or role removal re-enter silently; unlink shows the sign-in with the Firebase user kept.
        WelcomeActivity.open(app, false, false);
        // The launcher's reopened target is checked, not what WelcomeActivity.open itself started.
        assertMain(reopen(nextStarted()), PARENT);
        // Only the second flag differs from the call above, and here it alone turns the route from
        // the main screen to the sign-in screen.
        WelcomeActivity.open(app, false, true);
        assertEquals(ChooseSigninActivity.class.getName(), reopen(nextStarted()).getComponent().getClassName());
        // The Firebase user survives, but the cloud account's root UUID is cleared, so the two
        // checks together tell unlinking apart from a full sign-out.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AuthorizeManager.getRootUserUUID(app));
    }

    @Test
    public void phoneSignInAsksPrivacyOnlyTheFirstTime() {
        // The first phone sign-in on a fresh app goes to the privacy screen, and agreePrivacy
        // returns what agreeing then starts.
        ChooseSigninActivity screen = signInScreen();
        signInByPhone(screen, "+886912000001");
        assertMain(agreePrivacy(screen), PARENT);
        // The device token reached the message server.
        await(() -> ShadowLog.getLogsForTag("RegisterDeviceTokenTask").stream().anyMatch(l -> l.msg.contains("success")) ? true : null);

        // Signed out from the settings, the next sign-in goes straight on.
        WelcomeActivity.open(app, true, true);
        // A new sign-in screen instance is used, the one the relaunched launcher started.
        ChooseSigninActivity again = open(ChooseSigninActivity.class, reopen(nextStarted()));
        signInByPhone(again, "+886912000001");
        // There is no agreePrivacy step: the very next start is MainActivity, which shows consent
        // is not asked a second time.
        assertMain(nextStarted(), PARENT);
    }

    @Test
    public void accountLoginSignsIn() throws Exception {
        ChooseSigninActivity screen = signInScreen();
        // The started intent is kept because receiveResult below must match it to the login
        // screen's result.
        Intent started = tap(screen, R.id.btnGoogleSignIn);
        LoginActivity login = open(LoginActivity.class, started);
        // LoginActivityTest's helpers read the page the login screen loaded, fill in the account
        // and redirect the screen as a browser would.
        String page = LoginActivityTest.loadedUrl(login);
        LoginActivityTest.redirect(login, LoginActivityTest.submit(page, "teacher@mail.example", "teacher123"));
        // Hands the login screen's result code and data back to the sign-in screen as its activity
        // result.
        shadowOf(screen).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertMain(agreePrivacy(screen), TEACHER);
    }

    @Test
    public void qrCodeSignsInAndAWrongCodeShowsTheServersMessage() {
        ChooseSigninActivity screen = signInScreen();
        // Camera permission is granted up front so the QR screen can open the camera without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scan(screen, "QR-1CAMPUS-0000");
        // The server's rejection text shows on the sign-in screen, and no Firebase user is
        // created.
        awaitText(screen, "登入代碼無效");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A second scan on the same screen succeeds, so a failed scan leaves the screen usable.
        scan(screen, "QR-1CAMPUS-5E03");
        assertMain(agreePrivacy(screen), STUDENT);
    }

    @Test
    public void refusingPrivacySignsOut() {
        ChooseSigninActivity screen = signInScreen();
        signInByPhone(screen, "+886912000002");
        // Phone sign-in leads to the privacy screen, which is opened from that intent.
        ShowPrivacyPolicyActivity privacy = open(ShowPrivacyPolicyActivity.class, nextStarted());
        privacy.findViewById(R.id.txtDisagree).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Refusing ends both sign-in parts: the launcher routes to sign-in and neither the
        // Firebase user nor the root UUID remains.
        assertEquals(ChooseSigninActivity.class.getName(), reopen(nextStarted()).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AuthorizeManager.getRootUserUUID(app));
    }

    /** Agreeing while the account's profile cannot be read (signed out of the cloud): the save fails and says so. */
    @Test
    public void agreeingWithoutTheProfileSaysTheSaveFailed() {
        // Built directly with no sign-in at all, so the account profile the save needs is missing.
        ShowPrivacyPolicyActivity privacy = Robolectric.buildActivity(ShowPrivacyPolicyActivity.class,
                ShowPrivacyPolicyActivity.makeIntent(app, false)).setup().get();
        privacy.findViewById(R.id.txtAgree).performClick();
        awaitText(privacy, "儲存失敗");
        // The screen stays open after the failed save instead of finishing.
        assertFalse(privacy.isFinishing());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Opens the launcher with the intent something started; what it started. */
    private static Intent reopen(Intent welcome) {
        // What the launcher starts matters here, not the launcher activity itself.
        open(WelcomeActivity.class, welcome);
        return nextStarted();
    }

    private void assertMain(Intent started, String uuid) {
        // Both the started screen and the signed-in account are checked, since reaching
        // MainActivity as the wrong user would also pass the first check.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uuid, AuthorizeManager.getRootUserUUID(app));
    }

    /** The QR screen, shown the code by the camera; its result goes back to the sign-in screen. */
    private static void scan(ChooseSigninActivity screen, String code) {
        // The QR screen's intent is kept so its result can be matched to it below.
        Intent started = tap(screen, R.id.btnQRCodeSignIn);
        QRCodeHandlerActivity qr = open(QRCodeHandlerActivity.class, started);
        // Feeds the code to the camera detector as if it had been seen.
        CameraSource.scan(code);
        // Polls until the QR screen finishes; the lambda returns null until then, so await keeps
        // waiting.
        await(() -> qr.isFinishing() ? true : null);
        shadowOf(screen).receiveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }
}
