package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.auth.IdpResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;

/**
 * Runs the app as its user does: the launcher, the sign-in screen and what they start (the
 * started intents are taken from Robolectric and opened in turn), against the stand-in servers.
 */
final class AppRun {

    private AppRun() {
    }

    static Application start() {
        StandIn.reset();
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher as the home screen does; what it started. */
    static Intent launch() {
        Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class)).setup();
        return nextStarted();
    }

    static <T extends Activity> T open(Class<T> type, Intent startedIntent) {
        assertEquals(type.getName(), startedIntent.getComponent().getClassName());
        return Robolectric.buildActivity(type, startedIntent).setup().get();
    }

    /** The launcher's first screen when signed out. */
    static ChooseSigninActivity signInScreen() {
        return open(ChooseSigninActivity.class, launch());
    }

    /** Taps a button; what it started. */
    static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return nextStarted();
    }

    /** Phone sign-in: FirebaseUI's screens end with the verified number. */
    static void signInByPhone(ChooseSigninActivity a, String phone) {
        Intent firebaseUi = tap(a, R.id.btnCellPhoneSignIn);
        shadowOf(a).receiveResult(firebaseUi, Activity.RESULT_OK, IdpResponse.phoneSignIn(phone));
    }

    /** Agrees on the privacy screen the sign-in opened; what the sign-in screen opens then. */
    static Intent agreePrivacy(ChooseSigninActivity a) {
        Intent shown = nextStarted();
        ShowPrivacyPolicyActivity privacy = open(ShowPrivacyPolicyActivity.class, shown);
        privacy.findViewById(R.id.txtAgree).performClick();
        await(privacy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        shadowOf(a).receiveResult(shown, Activity.RESULT_OK, null);
        return nextStarted();
    }

    /** The next activity started (waiting for background work and the main looper). */
    static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    /** Waits until the screen shows text (e.g. in a snackbar). */
    static void awaitText(Activity a, String text) {
        assertNotNull(await(() -> texts(a.getWindow().getDecorView()).contains(text) ? text : null));
    }

    /** The texts of the visible text views and buttons, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
