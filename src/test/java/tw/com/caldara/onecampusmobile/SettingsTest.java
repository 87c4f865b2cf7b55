/*
 * Exercises the settings tab and the account screens it opens under Robolectric, using signIn,
 * settingsTab, host, context, follow, assertStarted, loadRoles and roles from SettingsTestBase. A
 * test signs a seeded phone user in, clicks views, answers dialogs with confirm(), and checks both
 * the text on screen and what the backing services now hold: logs, remaining roles, link state and
 * Firestore documents. settle() surrounds each asynchronous step so AsyncTask and main-looper work
 * is done before assertions. The private helpers at the end read texts out of view trees and press
 * a dialog's positive button.
 */
package tw.com.caldara.onecampusmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.CameraSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.ui.QRCodeHandlerActivity;
import tw.com.caldara.onecampusmobile.ui.QRCodeWebLoginActivity;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.NEWCOMER;

/** The settings tab and the account screens it opens, used by signed-in phone users of the seed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsTestBase {

    @Test
    public void settingsTabShowsTheAccountAndSignsOut() throws Exception {
        signIn(PARENT_PHONE);
        View tab = settingsTab().getView();
        assertEquals("已連結 EMAIL 帳號", text(tab, R.id.settings_txtBindMessage));
        assertEquals("parent@mail.example", text(tab, R.id.settings_linked_account));
        assertEquals("子女：2 位", text(tab, R.id.txtChildCount));
        assertEquals("取消連結", text(tab, R.id.settings_btnBindAccount));
        assertEquals("1.0 (1)", text(tab, R.id.txtAppVersion));
        // Only teachers get caller ID.
        assertEquals(View.GONE, tab.findViewById(R.id.settings_caller).getVisibility());
        // rows and screens are parallel arrays: the click on rows[i] must start screens[i], so
        // both change together.
        int[] rows = {R.id.settings_layoutManageRole, R.id.settings_showParents, R.id.settings_privacy};
        Class<?>[] screens = {ManageRoleActivity.class, ShowParentsActivity.class, ShowPrivacyPolicyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            assertStarted(host, screens[i]);
        }

        tab.findViewById(R.id.settings_layoutSignout).performClick();
        // Sign-out asks first; confirm presses its positive button and lets the sign-out finish.
        confirm();
        // WelcomeActivity comes first and itself starts ChooseSigninActivity.
        Activity welcome = follow(host, WelcomeActivity.class);
        assertStarted(welcome, ChooseSigninActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Both the Firebase user and the stored root account UUID must be gone.
        assertNull(AuthorizeManager.getRootUserUUID(context));
    }

    @Test
    public void scannedWebLoginDocumentGetsTheAccessToken() throws Exception {
        signIn(PARENT_PHONE);
        View tab = settingsTab().getView();
        // The web page shows the id of the sign-in document it waits on.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The document exists in the waiting state before the scan, as the web page leaves it.
        db.collection("qr.1campus.net.signin").document("web-login-7f3a").set(Collections.<String, Object>singletonMap("state", "waiting"));

        tab.findViewById(R.id.settings_layoutScandLoging).performClick();
        // The scanner intent is kept so its result can be delivered back to host below.
        Intent scan = shadowOf(host).getNextStartedActivity();
        // Camera permission is granted before the scanner activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = Robolectric.buildActivity(QRCodeWebLoginActivity.class, scan).setup().get();
        // Feeds the document id to the scanner as a read QR code.
        CameraSource.scan("web-login-7f3a");
        settle();
        // A read makes the scanner finish with a result.
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent to host, as onActivityResult would receive
        // them.
        shadowOf(host).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();

        String token = AuthorizeManager.getAccessToken(context, "");
        // Tasks.await cannot run on the main thread, so the Firestore query goes through off; some
        // document must now carry this account's access token.
        assertTrue(off(() -> Tasks.await(db.collection("qr.1campus.net.signin").whereEqualTo("access_token", token).get())).iterator().hasNext());
    }

    @Test
    public void removingAChildLogsItAndTheSchoolDropsIt() throws Exception {
        signIn(PARENT_PHONE);
        // Roles are loaded before the screen is built, so its list has rows to show.
        loadRoles();
        ManageRoleActivity screen = Robolectric.buildActivity(ManageRoleActivity.class).setup().get();
        // Parent header, 林佳穎 (JH), 林冠宇 (SH), teacher header, student header.
        RecyclerView list = screen.findViewById(R.id.listSelection);
        // Child 0 is the parent header, so child 1 is the first child row.
        assertEquals("林佳穎", text(list.getChildAt(1), R.id.txtTitle));

        list.getChildAt(1).findViewById(R.id.mainLayout).performLongClick();
        // The first confirm removes the role; a second dialog then reports success, and confirming
        // it restarts at WelcomeActivity.
        confirm();
        assertTrue(shown(latestDialog()).contains(screen.getString(R.string.role_successfully_deleted)));
        confirm();
        assertStarted(screen, WelcomeActivity.class);

        String log = StandIn.section(JH, "Logs");
        // The log text is the assertion message, so a failure prints the whole section.
        assertTrue(log, log.contains("Description=\"parent@mail.example 取消與子女 林佳穎 的關聯\""));
        assertTrue(log, log.contains("Role=\"parent\""));
        // Only the other child's school role remains.
        assertEquals(Collections.singletonList("家長 42001"), roles());
    }

    @Test
    public void removingATeacherRoleKeepsTheOtherSchool() throws Exception {
        signIn(TEACHER_PHONE);
        loadRoles();
        ManageRoleActivity screen = Robolectric.buildActivity(ManageRoleActivity.class).setup().get();
        // Parent header, teacher header, 青山 (JH), 明德 (SH), student header.
        RecyclerView list = screen.findViewById(R.id.listSelection);
        // Children 0 and 1 are the parent and teacher headers, so child 2 is the first teacher
        // row.
        assertEquals("新竹市立青山國民中學", text(list.getChildAt(2), R.id.txtTitle));

        list.getChildAt(2).findViewById(R.id.mainLayout).performLongClick();
        confirm();
        // The second confirm acknowledges the success dialog, as in the child removal test.
        confirm();
        assertStarted(screen, WelcomeActivity.class);

        assertTrue(StandIn.section(JH, "Logs").contains("teacher@mail.example 取消在 新竹市立青山國民中學 的老師身分"));
        assertEquals(Collections.singletonList("老師 T201"), roles());
    }

    /** Leaving the screen while a role is removed: the removal goes through, and no restart prompt follows. */
    @Test
    public void leavingWhileARoleIsRemovedAsksNothingMore() throws Exception {
        signIn(TEACHER_PHONE);
        loadRoles();
        ManageRoleActivity screen = Robolectric.buildActivity(ManageRoleActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.listSelection);
        list.getChildAt(2).findViewById(R.id.mainLayout).performLongClick();
        // Settling lets the question dialog appear before it is read.
        settle();
        AlertDialog ask = latestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving right after the click, before any settle, puts the back press while the removal
        // is still under way.
        screen.onBackPressed();
        settle();
        // The same dialog is still the latest: no success or restart dialog came after leaving.
        assertSame(ask, latestDialog());
        // The role list still shows the removal went through.
        assertEquals(Collections.singletonList("老師 T201"), roles());
    }

    @Test
    public void showParentsListsEachChildsParentsAndAPhone() throws Exception {
        signIn(PARENT_PHONE);
        loadRoles();
        ShowParentsActivity screen = Robolectric.buildActivity(ShowParentsActivity.class).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.listParents);
        List<String> rows = new ArrayList<>();
        // getChildCount counts laid-out rows only, so this relies on all four rows fitting on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Student rows carry txtStudentName; parent rows do not, and are joined as name,
            // relationship, a space and the account.
            rows.add(row.findViewById(R.id.txtStudentName) != null ? text(row, R.id.txtStudentName)
                    : text(row, R.id.txtParentName) + text(row, R.id.txtRelationship) + " " + text(row, R.id.txtAccount));
        }
        assertEquals(Arrays.asList("林佳穎", "林志明(父親) parent@mail.example", "林冠宇", "林志明(父親) parent@mail.example"), rows);

        // A tap looks the parent's phone up (uuidLookup.php, then the account's Firebase users).
        list.getChildAt(1).findViewById(R.id.layoutBg).performClick();
        settle();
        assertEquals("+886912000001", text(list.getChildAt(1), R.id.txtPhoneNo));
    }

    @Test
    public void linkingByQRCodeAndUnlinkingReachTheAccountService() throws Exception {
        // A phone user with no account yet links the newcomer's account by its sign-in QR code.
        FirebaseAuth.getInstance().signInWithPhoneNumber(NEW_PHONE);
        AccountLinkingActivity linking = Robolectric.buildActivity(AccountLinkingActivity.class).setup().get();
        linking.findViewById(R.id.layoutLinkByQRCode).performClick();
        Intent scan = shadowOf(linking).getNextStartedActivity();
        assertEquals(QRCodeHandlerActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is delivered directly with RESULT_OK and the code in
        // QRCodeHandlerActivity.EXTRA_CODE, rather than by running the scanner.
        shadowOf(linking).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QRCodeHandlerActivity.EXTRA_CODE, "QR-1CAMPUS-5E04"));
        settle();
        // A success dialog must show; confirm then leads on to WelcomeActivity.
        assertTrue(shown(latestDialog()).contains(linking.getString(R.string.account_linking_success_title)));
        confirm();
        follow(linking, WelcomeActivity.class);

        // Restarted, the phone user signs in as the newcomer; the settings tab tells how it is linked.
        signIn(NEW_PHONE);
        assertEquals(NEWCOMER, AuthorizeManager.getRootUserUUID(context));
        View tab = settingsTab().getView();
        assertEquals("已連結 QRCODE 帳號", text(tab, R.id.settings_txtBindMessage));
        assertEquals("newcomer@mail.example", text(tab, R.id.settings_linked_account));

        // Unlinking asks first; after confirm the app goes back through WelcomeActivity.
        tab.findViewById(R.id.settings_btnBindAccount).performClick();
        confirm();
        Activity welcome = follow(host, WelcomeActivity.class);
        // Unlinked, the phone user has to sign in again.
        assertStarted(welcome, ChooseSigninActivity.class);
        String info = HttpUtil.getString("https://auth-functions.example/account/link_info?uid=" + NEW_PHONE, new Cancelable());
        // The account service must report this phone user as no longer linked.
        assertFalse(JSONUtil.parseToJSONObject(info).getBoolean("linked"));
    }

    /** A code that is no account's, such as a web page's link, is refused with the service's message. */
    @Test
    public void refusedLinkShowsTheServiceMessageAndStays() throws Exception {
        FirebaseAuth.getInstance().signInWithPhoneNumber(NEW_PHONE);
        // Two refused codes, one not an account's and one a web link; each gets a fresh screen.
        for (String code : Arrays.asList("QR-NOT-AN-ACCOUNT", "https://www.school.example/#news")) {
            AccountLinkingActivity linking = Robolectric.buildActivity(AccountLinkingActivity.class).setup().get();
            linking.findViewById(R.id.layoutLinkByQRCode).performClick();
            Intent scan = shadowOf(linking).getNextStartedActivity();
            shadowOf(linking).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QRCodeHandlerActivity.EXTRA_CODE, code));
            settle();
            // The message is searched in the screen's own views, and the code is the assertion
            // message so a failing code is named.
            assertTrue(code, shown(linking.getWindow().getDecorView()).contains("帳號驗證失敗，請重新登入"));
            // No activity started: the screen stays on the linking step.
            assertNull(shadowOf(linking).getNextStartedActivity());
        }
    }

    @Test
    public void qrCodeSignInCannotLinkAnotherAccount() throws Exception {
        // Signed in by the account's QR code (ChooseSigninActivity: authenticate -> custom token -> get_auth_token).
        String rsp = off(() -> HttpUtil.getString("https://auth-functions.example/account/authenticate?access_token=QR-1CAMPUS-5E01", new Cancelable()));
        // The idToken from authenticate is used as the custom token, and signInCloud then runs
        // with that user's uid.
        FirebaseAuth.getInstance().signInWithCustomToken(JSONUtil.getString(JSONUtil.parseToJSONObject(rsp), "idToken"));
        signInCloud(FirebaseAuth.getInstance().getCurrentUser().getUid());
        View tab = settingsTab().getView();
        assertEquals("以 QR Code 登入的帳號無法連結其他帳號", text(tab, R.id.settings_txtBindMessage));
        // The bind button is hidden, so such an account offers no link or unlink.
        assertEquals(View.GONE, tab.findViewById(R.id.settings_btnBindAccount).getVisibility());
    }

    @Test
    public void ringingCallFromADownloadedContactShowsWhoIsCalling() throws Exception {
        signIn(TEACHER_PHONE);
        View tab = settingsTab().getView();
        tab.findViewById(R.id.settings_btnSyncCaller).performClick();
        // Syncing asks first; confirm starts the download.
        confirm();
        assertEquals("已下載 4 筆聯絡資料", ShadowToast.getTextOfLatestToast());
        assertEquals("來電顯示資料：4 筆", text(tab, R.id.txtCallerNumber));

        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Toasts are reset so the latest toast is the one this ring shows.
        ShadowToast.reset();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "035123456");
        // The caller toast uses a custom view, read through its own text ids.
        View caller = ShadowToast.getLatestToast().getView();
        assertEquals("林阿嬤", text(caller, R.id.callerParentName));
        assertEquals("林佳穎的緊急聯絡人", text(caller, R.id.callerStudentName));
        assertEquals("801", text(caller, R.id.callerClassName));

        ShadowToast.reset();
        // The call goes idle first so the next ring is a new call; a number not among the
        // downloaded contacts shows no toast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0911222333");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deepLinkScreenShowsItsUri() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("onecampus://open?module=notice&id=42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable VIEW intent must resolve to UrlListenerActivity through the manifest's
        // filter.
        assertEquals(UrlListenerActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UrlListenerActivity screen = Robolectric.buildActivity(UrlListenerActivity.class, link).setup().get();
        // The screen shows the whole URI, query included.
        assertEquals("onecampus://open?module=notice&id=42", text(screen.getWindow().getDecorView(), R.id.txtContent));
    }

    @Test
    public void activatedServicesScreenOpens() {
        // Any plain activity serves as the starter for the static open.
        AppCompatActivity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ManageActivatedServicesActivity.open(from);
        Activity screen = follow(from, ManageActivatedServicesActivity.class);
        assertEquals("已啟用的服務", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    private static String text(View root, int id) {
        // Throws if the id is missing (NullPointerException) or is not a TextView
        // (ClassCastException), failing the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text the dialog shows. */
    private static List<String> shown(AlertDialog dialog) {
        return shown(dialog.getWindow().getDecorView());
    }

    private static List<String> shown(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Depth-first, parent before children in index order; Buttons are TextViews, so button labels
     * are collected too.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private static AlertDialog latestDialog() {
        // Null when no dialog has shown since the last reset; a ClassCastException if the latest
        // is not a support AlertDialog.
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps the positive button of the dialog now showing. */
    private static void confirm() throws InterruptedException {
        // The first settle lets a dialog from asynchronous work appear; the second lets the
        // click's effects finish.
        settle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
