package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.NEWCOMER;

/**
 * Shared steps of the settings tests: phone users signed in as the sign-in screen does, their roles
 * loaded as the main screen loads them, the settings tab in a host activity, and the stand-in's records.
 */
public abstract class SettingsTestBase {
    protected static final String PARENT_PHONE = "+886912000001", TEACHER_PHONE = "+886912000002";
    /** A phone number no account holds yet. */
    protected static final String NEW_PHONE = "+886955123456";
    protected static final String JH = "jh-qingshan.example";

    protected Context context;
    /** The activity holding the settings tab (settingsTab()). */
    protected AppCompatActivity host;

    @Before
    public void setUp() {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
        // The listener keeps the first context it is given: an earlier test's application.
        PhoneStateListener.instance = null;
    }

    /** Phone sign-in as ChooseSigninActivity ends it: Firebase ID token -> get_auth_token -> AuthorizeManager. */
    protected void signIn(String phone) throws Exception {
        FirebaseAuth.getInstance().signInWithPhoneNumber(phone);
        signInCloud(phone);
    }

    /** The cloud part of the sign-in, for the Firebase user uid already signed in. */
    protected void signInCloud(String uid) throws Exception {
        ServicesTabSupport.signInCloud(context, uid);
    }

    /** The roles, loaded as MainActivity.loadMyInfo does (me.php -> schools -> _.GetAppConfig each), into RoleManager. */
    protected void loadRoles() throws Exception {
        ServicesTabSupport.loadUsers(context);
    }

    /** The loaded roles, "role ID" each. */
    protected List<String> roles() throws Exception {
        loadRoles();
        List<String> out = new ArrayList<>();
        for (UserInfo u : RoleManager.getsInstance(context).getUsers()) out.add(u.getRole() + " " + u.getId());
        return out;
    }

    /** The settings tab of the signed-in user, shown with the roles loaded. */
    protected PageSettingFragment settingsTab() throws Exception {
        loadRoles();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PageSettingFragment tab = new PageSettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        settle();
        return tab;
    }

    protected static void assertStarted(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** Opens the screen that from started (which must be that one). */
    protected static Activity follow(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
