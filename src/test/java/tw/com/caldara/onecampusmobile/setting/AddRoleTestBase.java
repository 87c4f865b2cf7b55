package tw.com.caldara.onecampusmobile.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandIn;
import tw.com.caldara.firefly.credential.SignIn;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.NEWCOMER;

/**
 * Shared steps of the add-role tests: the newcomer (no school yet) signed in as the sign-in screen
 * does, taps and pickers as a person makes them, and what the account holds afterwards.
 */
public abstract class AddRoleTestBase {
    protected static final String JH = "jh-qingshan.example";
    protected static final String SH = "sh-mingde.example";

    protected Context context;

    @Before
    public void signInNewcomer() throws Exception {
        StandIn.reset();
        context = RuntimeEnvironment.getApplication();
        SignIn.freshPupa(context);
        ServicesTabSupport.signInCloud(context, NEWCOMER);
    }

    /** Lets a snackbar time out: the snackbar manager is shared by the tests and shows one at a time. */
    @After
    public void letSnackbarsGo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    protected static void tap(Activity a, int id) throws InterruptedException {
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the entry of the picker dialog now showing. */
    protected static void pick(String item) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(dialog).getItems()) items.add(c.toString());
        assertTrue(item + " not in " + items, items.contains(item));
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        settle();
    }

    /** Taps the positive button of the dialog now showing. */
    protected static void confirm() throws InterruptedException {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The text of the snackbar now showing ("" when none). */
    protected static String snackbar(Activity a) {
        return snackbarText(a.getWindow().getDecorView(), false);
    }

    private static String snackbarText(View v, boolean inSnackbar) {
        inSnackbar |= v.getClass().getName().contains("Snackbar");
        if (inSnackbar && v instanceof TextView && !(v instanceof android.widget.Button)) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = snackbarText(((ViewGroup) v).getChildAt(i), inSnackbar);
                if (!t.isEmpty()) return t;
            }
        return "";
    }

    /** Asserts that the screen went on to the main screen (MainActivity.open). */
    protected static void assertOpensMainScreen(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        assertEquals("tw.com.caldara.onecampusmobile.MainActivity", next.getComponent().getClassName());
    }

    /** The screen went on to the main screen, the account holding just this role at the school, its one application. */
    protected void assertJoined(Activity a, String role, String dsns) throws Exception {
        assertOpensMainScreen(a);
        assertEquals(Collections.singletonList(role), rolesAt(dsns));
        assertEquals(Collections.singletonList(dsns), applications());
    }

    /** The account's roles at the school, "role ID" each, as the main screen loads them (_.GetAppConfig). */
    protected List<String> rolesAt(String dsns) throws Exception {
        Element body = off(() -> DSAUtil.callService(context, dsns, "1campus.mobile.v2.guest", "_.GetAppConfig", XmlUtil.createElement("Request")));
        List<String> roles = new ArrayList<>();
        for (Element u : XmlUtil.selectElements(body, "Users/User"))
            roles.add(XmlUtil.getElementText(u, "Role") + " " + XmlUtil.getElementText(u, "ID"));
        return roles;
    }

    /** The schools of the account's applications (me.php, as the main screen reads them). */
    protected List<String> applications() throws Exception {
        String me = off(() -> HttpUtil.getString("https://auth.edu-portal.example/services/me.php?access_token="
                + AuthorizeManager.getAccessToken(context, "User.Mail,User.Application"), new Cancelable()));
        JSONArray apps = JSONUtil.parseToJSONObject(me).getJSONArray("application");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) out.add(apps.getJSONObject(i).getString("ap_name"));
        return out;
    }
}
