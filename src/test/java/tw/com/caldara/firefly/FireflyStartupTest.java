package tw.com.caldara.firefly;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.StandIn;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.SignIn;
import tw.com.caldara.firefly.child.AddChildActivity;
import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.phone.PhoneNoActivity;
import tw.com.caldara.firefly.phone.PhoneVerifyCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The README's example (ExampleStartupActivity) used as a new parent would: login, the drawer, switching, logout. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class FireflyStartupTest {
    private static final String JH = "jh-qingshan.example", SH = "sh-mingde.example";
    private Application app;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        SignIn.freshPupa(app);
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Opens the example and answers its login screen with the seeded parent; waits for the drawer. */
    private ExampleStartupActivity signedIn() throws Exception {
        ActivityController<ExampleStartupActivity> c = Robolectric.buildActivity(ExampleStartupActivity.class);
        c.get().setTheme(R.style.AppTheme_NoActionBar); // what the app's manifest entry for it would give
        ExampleStartupActivity a = c.setup().get();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        AccountToken token = SignIn.as(app, "parent@mail.example", "parent123", login.getStringExtra("scope"));
        shadowOf(a).receiveResult(login, 31215, new Intent().putExtra("tokenstring", token));
        await(() -> functions(a).getCount() > 1);
        return a;
    }

    private static ListView functions(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.lvFunctions);
        return lv == null ? new ListView(a) : lv;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void loginShowsChildAndFunctionsAndLogoutReturnsToWelcome() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        assertEquals(2, pupa.getMyChildren().size());
        assertEquals(pupa.getCurrentStudent().getName(), text(a, R.id.txtMainUIUserName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_layout).getVisibility());
        ListView lv = functions(a);
        assertEquals("two modules and logout", 3, lv.getCount());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(SH));

        shadowOf(lv).performItemClick(lv.getCount() - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.welcome_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_layout).getVisibility());
        assertEquals(0, pupa.getMyAppInfos().size());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
    }

    @Test
    public void drawerSwitchesChildAndSchoolAndOffersTheAddRow() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        String before = pupa.getCurrentApp().getDsns();
        a.findViewById(R.id.more_change_student).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView children = (ListView) a.findViewById(R.id.lvChildren);
        assertEquals("the other child and the add row", 2, children.getCount());
        shadowOf(children).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.equals(JH) ? SH : JH, pupa.getCurrentApp().getDsns());
        assertEquals(pupa.getCurrentStudent().getName(), text(a, R.id.txtMainUIUserName));

        a.findViewById(R.id.more_change_student).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        children = (ListView) a.findViewById(R.id.lvChildren);
        shadowOf(children).performItemClick(children.getCount() - 1);
        assertEquals(AddChildActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uncaughtErrorOnAScreenReachesTheSchool() throws Exception {
        ExampleStartupActivity a = signedIn();
        String dsns = Pupa.getInstance(a).getCurrentApp().getDsns();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom on a screen");
        });
        t.start();
        t.join();
        String log = StandIn.section(dsns, "Exceptions");
        assertTrue(log, log.contains("boom on a screen") && log.contains("parent@mail.example")
                && log.contains(ExampleStartupActivity.class.getName()));
    }

    @Test
    public void layoutOnlyScreensOpen() {
        for (Class<? extends Activity> c : java.util.Arrays.asList(SplashScreenActivity.class, WelcomeActivity.class,
                TestActivity.class, PhoneNoActivity.class, PhoneVerifyCodeActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertTrue(c.getName(), a.findViewById(android.R.id.content) != null && !a.isFinishing());
        }
    }
}
