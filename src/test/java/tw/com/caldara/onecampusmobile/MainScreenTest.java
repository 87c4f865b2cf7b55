/*
 * Tests MainActivity end to end under Robolectric. Each test resets StandIn and the my-info
 * loader, signs a user in through ServicesTabSupport, and opens the main screen. It then uses
 * await, which repeats a lookup until it yields a non-null value and returns that value, to wait
 * for the state it checks. Module keys are read from the grid's view holders, and taps on the grid
 * are real touch events, so the list's own click handling runs. Effects on the servers, such as
 * issued identity codes and recorded visits, are checked by parsing the XML sections StandIn keeps
 * for each school's dsns.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.NEWCOMER;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.STUDENT;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.TEACHER;

/**
 * The main screen (jobs S6-S9) as its users meet it: signed in as the sign-in screen does, opened
 * as WelcomeActivity opens it (MainActivity.open), against the stand-in servers. A tall screen
 * shows every module of the grid at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MainScreenTest {
    /**
     * The two schools' dsns. The parent's two children and the teacher's two roles are split
     * between them, and several tests branch on whichever one the screen shows first.
     */
    private static final String JH = "jh-qingshan.example", SH = "sh-mingde.example";
    private static final String P = "com.ixdadex.parent.";
    /** The parent's grid for a child of each school: the school's parent modules, guest modules, then the developer's. */
    private static final List<String> JH_CHILD = Arrays.asList(P + "assessment", P + "attendance", P + "childprofile", P + "discipline",
            P + "ereport", P + "score", P + "homeworktrack", P + "semscore", P + "servicelearning", P + "readproverbs",
            "com.ixdadex.guest.schoolvision", "com.ixdadex.guest.website", "https://apps.campusapp.example/contactbook");
    /**
     * Unlike JH_CHILD, this list lacks the parent readproverbs module and the guest website
     * module. Grids are compared as lists, so the order here matters as well as the contents.
     */
    private static final List<String> SH_CHILD = Arrays.asList(P + "assessment", P + "attendance", P + "childprofile", P + "discipline",
            P + "ereport", P + "score", P + "homeworktrack", P + "semscore", P + "servicelearning",
            "com.ixdadex.guest.schoolvision", "https://apps.campusapp.example/contactbook");
    /**
     * Modules that only the JH teacher's grid has; the SH check asserts that none of them appear.
     */
    private static final List<String> DOMINATOR = Arrays.asList("com.ixdadex.teacher.classroom.broadcast",
            "com.ixdadex.dominator.classroom.setting", "com.ixdadex.dominator.cloudbox.setting", "com.ixdadex.dominator.query");

    private Application app;
    /**
     * Set by openMain and read by every helper, so a helper must only run after openMain.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Both resets run before each test so that server data and the my-info loader left by an
        // earlier test don't carry over.
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        ServicesTabSupport.resetMyInfoLoader();
    }

    @Test
    public void outdatedVersionShowsTheUpdateDialog() throws Exception {
        // The server's app_version is set to 99 before the screen opens, so the version check at
        // start-up shows the update dialog.
        FirebaseRemoteConfig.setServerValue("app_version", "99");
        openMain(PARENT);

        AlertDialog dialog = (AlertDialog) await(ShadowDialog::getLatestDialog);
        assertEquals(app.getString(R.string.check_app_version_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the store page; it is read from the application, where the
        // started intent is recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=tw.com.caldara.onecampusmobile",
                await(() -> shadowOf(app).getNextStartedActivity()).getDataString());
        // Once the store page is started, the screen finishes itself instead of carrying on.
        assertTrue(main.isFinishing());
        // The screen never went on to load the roles.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressFrame).getVisibility());
        // No users in RoleManager confirms that the role requests never ran.
        assertTrue(RoleManager.getsInstance(app).getUsers().isEmpty());
    }

    @Test
    public void mainScreenLoadsTheRolesAndShowsTheCurrentChildsModules() throws Exception {
        openMain(PARENT);
        // Checked straight after opening, before any school has answered, so the loading frame is
        // still up.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressFrame).getVisibility());

        // grid() waits until every module is laid out, and by then the loading frame must have
        // been hidden.
        List<String> grid = grid();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressFrame).getVisibility());
        // Two schools: the first to answer showed its progress.
        assertEquals("資料讀取中： 1 / 2 ....", ((TextView) main.findViewById(R.id.txtProgress)).getText().toString());
        List<String> children = new ArrayList<>();
        // Each user is flattened to role + name + "@" + dsns, so the check doesn't depend on which
        // school answered first.
        for (UserInfo u : RoleManager.getsInstance(app).getUsers()) children.add(u.getRole() + u.getName() + "@" + u.getApp().getDsns());
        assertTrue(children.containsAll(Arrays.asList("家長林佳穎@" + JH, "家長林冠宇@" + SH)));
        // containsAll together with a size of 2 means there are exactly these two users, with no
        // duplicate.
        assertEquals(2, children.size());

        UserInfo shown = RoleManager.getsInstance(app).getCurrentUser();
        // Which child is current depends on which school answered first, so the expected grid,
        // class line and header all follow the current user's dsns.
        boolean jh = shown.getApp().getDsns().equals(JH);
        assertEquals(jh ? JH_CHILD : SH_CHILD, grid);
        assertEquals(shown.getName(), text(main.findViewById(R.id.userName)));
        assertEquals(shown.getApp().getSchoolName(), text(main.findViewById(R.id.userSchoolName)));
        assertEquals(jh ? "801 班 12 號" : "101 班 7 號", text(main.findViewById(R.id.userClassName)));
        RecyclerView list = main.findViewById(R.id.moduleList);
        // The first tile carries the parent assessment module's string resource, and the last tile
        // is the developer's web module showing its own title.
        assertEquals(app.getString(R.string.parent_assessment_module_name), text(list.getChildAt(0).findViewById(R.id.txtModuleItemTitle)));
        assertEquals("親師聯絡簿", text(list.getChildAt(grid.size() - 1).findViewById(R.id.txtModuleItemTitle)));
        // The school's banner.
        await(() -> ((ImageView) main.findViewById(R.id.bannerImage)).getDrawable());
    }

    @Test
    public void noSchoolAndNoSubscriptionOpensTheAddRoleChooser() throws Exception {
        openMain(NEWCOMER);

        // Each poll removes one started-for-result intent. One aimed at MainActivity itself is
        // discarded and polling goes on, so the first intent for any other screen is the one
        // checked.
        ShadowActivity.IntentForResult chooser = await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            return started == null || started.intent.getComponent().getClassName().equals(MainActivity.class.getName()) ? null : started;
        });
        assertEquals(ChooseServiceOrAddRoleActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The request code is compared as a literal, so a change to it in MainActivity must be
        // mirrored here.
        assertEquals(24531, chooser.requestCode);
        assertTrue(RoleManager.getsInstance(app).getUsers().isEmpty());
    }

    /** The session ended on the server before the profile request (me.php refuses the kept token): the loading screen still goes. */
    @Test
    public void refusedProfileRequestStillEndsTheLoadingScreen() throws Exception {
        ServicesTabSupport.signInCloud(app, PARENT);
        // A token for these scopes is fetched inside ServicesTabSupport.off before all tokens
        // expire. The screen then finds a kept token that the server refuses on the profile
        // request.
        ServicesTabSupport.off(() -> AuthorizeManager.getAccessToken(app, "User.Mail,User.Application"));
        StandIn.expireTokens();
        MainActivity.open(app);
        // The intent MainActivity.open started is built into the activity, just as openMain does.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> main.findViewById(R.id.progressFrame).getVisibility() != View.VISIBLE);
        // A visible bottom navigation shows that the screen went on past loading instead of
        // stalling on the refused request.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
    }

    @Test
    public void switchingToTheOtherChildShowsThatChildsModules() throws Exception {
        openMain(PARENT);
        // Waits for the first load so that getCurrentUser below reads the child the screen
        // actually shows.
        grid();
        boolean jh = RoleManager.getsInstance(app).getCurrentUser().getApp().getDsns().equals(JH);

        // Picks the other child's row by name, whichever school happened to show first.
        choose(jh ? "林冠宇" : "林佳穎");
        // The switch is done once the grid equals the other school's full list.
        await(() -> (jh ? SH_CHILD : JH_CHILD).equals(shownGrid()) ? true : null);
        assertEquals(jh ? SH : JH, RoleManager.getsInstance(app).getCurrentUser().getApp().getDsns());
        // The switch itself is recorded at the new school as a visit to 1campus_app under the
        // parent role.
        awaitVisit(jh ? SH : JH, "parent", "1campus_app");
        // The chooser closed; the header opens it and closes it again.
        View users = main.findViewById(R.id.userList);
        // Choosing a row closes the user list.
        assertEquals(View.GONE, users.getVisibility());
        main.findViewById(R.id.headerView).performClick();
        assertEquals(View.VISIBLE, users.getVisibility());
        main.findViewById(R.id.headerView).performClick();
        assertEquals(View.GONE, users.getVisibility());
        // The grid is on top again: a tap there opens the module.
        assertEquals("com.ixdadex.parent.assessment.ModuleActivity", open(P + "assessment").getComponent().getClassName());
    }

    @Test
    public void onlyTheDecisionMakerTeacherGetsTheDecisionMakersModules() throws Exception {
        openMain(TEACHER);
        // showSchool makes the JH role current whatever the load order was.
        showSchool(JH);
        List<String> jh = grid();
        assertTrue(jh.containsAll(DOMINATOR));
        assertTrue(jh.containsAll(Arrays.asList("com.ixdadex.teacher.device_control", "https://apps.campusapp.example/feedback")));

        showSchool(SH);
        List<String> sh = grid();
        assertTrue(sh.contains("com.ixdadex.teacher.rollcall"));
        for (String key : DOMINATOR) assertFalse(key, sh.contains(key));
        // Besides lacking the decision makers' modules, the SH teacher's grid must hold no parent
        // or student module key.
        for (String key : sh) assertFalse(key, key.startsWith(P) || key.startsWith("com.ixdadex.student."));
    }

    @Test
    public void eachKindOfModuleOpensAndTheVisitIsRecorded() throws Exception {
        openMain(TEACHER);
        showSchool(JH);

        // REACT_NATIVE: its own activity.
        assertEquals("com.ixdadex.teacher.assessment.ModuleActivity", open("com.ixdadex.teacher.assessment").getComponent().getClassName());

        // URL: the browser, with the identity code the school issued.
        Uri url = open("com.ixdadex.teacher.readproverbs").getData();
        // clearQuery drops dsns and code so that the base address can be compared on its own.
        assertEquals("https://rps.school.example/readproverbs-app", url.buildUpon().clearQuery().build().toString());
        assertEquals(JH, url.getQueryParameter("dsns"));
        // The code must be one the JH school issued to the teacher role for person T101.
        assertIssued(JH, "teacher", "T101", url.getQueryParameter("code"));

        // WEB (a developer's module): the web-module activity, with an access token and the code.
        Intent web = open("https://apps.campusapp.example/feedback");
        assertEquals(com.ixdadex.guest.webmodule.ModuleActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("課堂回饋", web.getStringExtra(com.ixdadex.guest.webmodule.ModuleActivity.TITLE));
        Uri webUrl = Uri.parse(web.getStringExtra(com.ixdadex.guest.webmodule.ModuleActivity.OPEN_URL));
        assertEquals("https://apps.campusapp.example/feedback", webUrl.buildUpon().clearQuery().build().toString());
        assertEquals(JH, webUrl.getQueryParameter("dsns"));
        // The access token in the web module's address maps back to the signed-in TEACHER uuid.
        assertEquals(TEACHER, ServicesTabSupport.uuidOf(webUrl.getQueryParameter("access_token")));
        assertIssued(JH, "teacher", "T101", webUrl.getQueryParameter("code"));

        // JAVA_NATIVE: device control, hosted by ShowModuleFragmentActivity.
        Intent hosted = open("com.ixdadex.teacher.device_control");
        // The started intent is built into ShowModuleFragmentActivity directly, so the test can
        // check the title, subtitle and page the host shows.
        ShowModuleFragmentActivity host = Robolectric.buildActivity(ShowModuleFragmentActivity.class, hosted).setup().get();
        assertEquals("設備控制", host.getTitle().toString());
        assertEquals("張雅婷", host.getSupportActionBar().getSubtitle().toString());
        WebView page = host.findViewById(R.id.webView);
        // The page loaded is the device-control address from the app's config resource.
        assertEquals(app.getString(R.string.config_device_control_url), shadowOf(page).getLastLoadedUrl());

        // Visits are recorded after the module opens, so each is awaited. Every one of the four
        // kinds of module must leave a visit at JH.
        for (String key : Arrays.asList("com.ixdadex.teacher.assessment", "com.ixdadex.teacher.readproverbs",
                "https://apps.campusapp.example/feedback", "com.ixdadex.teacher.device_control"))
            awaitVisit(JH, "teacher", key);
    }

    @Test
    public void studentOpensUrlAndWebModulesWithTheStudentsCode() throws Exception {
        openMain(STUDENT);
        // The student's role is at SH, so its URL and web modules carry SH's dsns and a code
        // issued to student 42001.
        assertTrue(grid().containsAll(Arrays.asList("com.ixdadex.student.readproverbs", "https://apps.campusapp.example/portfolio")));

        assertIssued(SH, "student", "42001", open("com.ixdadex.student.readproverbs").getData().getQueryParameter("code"));
        Intent web = open("https://apps.campusapp.example/portfolio");
        assertEquals(com.ixdadex.guest.webmodule.ModuleActivity.class.getName(), web.getComponent().getClassName());
        Uri webUrl = Uri.parse(web.getStringExtra(com.ixdadex.guest.webmodule.ModuleActivity.OPEN_URL));
        assertEquals(SH, webUrl.getQueryParameter("dsns"));
        assertIssued(SH, "student", "42001", webUrl.getQueryParameter("code"));
        // The visit is recorded under the student role at SH.
        awaitVisit(SH, "student", "https://apps.campusapp.example/portfolio");
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Signs in as the sign-in screen does (get_auth_token -> AuthorizeManager), then opens the main screen as WelcomeActivity does. */
    private void openMain(String uuid) throws Exception {
        ServicesTabSupport.signInCloud(app, uuid);
        MainActivity.open(app);
        // MainActivity.open only records a started intent on the application. That intent is taken
        // and built here, and setup drives the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The module keys of the grid as it shows them, once it shows the whole list. */
    private List<String> grid() {
        // Keeps polling shownGrid, so the test waits until the whole grid is laid out.
        return await(this::shownGrid);
    }

    /** The module keys the grid shows, or null while it shows none or not all. */
    private List<String> shownGrid() {
        RecyclerView list = main.findViewById(R.id.moduleList);
        // Returns null unless every adapter item has a laid-out child. A screen shorter than the
        // tall qualifier lays out only part of the grid, and this check would never pass.
        if (list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE || list.getChildCount() == 0
                || list.getChildCount() != list.getAdapter().getItemCount()) return null;
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            keys.add(((PageModuleFragment.MyModulesRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i))).mItem.getModuleKey());
        return keys;
    }

    /** Taps the module where the grid shows it; what it started. */
    private Intent open(String key) {
        RecyclerView list = main.findViewById(R.id.moduleList);
        // grid() runs first so every item is laid out before the search; otherwise a key not bound
        // yet would fall through to the AssertionError.
        grid();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((PageModuleFragment.MyModulesRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i))).mItem.getModuleKey().equals(key)) {
                View item = list.getChildAt(i);
                int[] at = new int[2];
                item.getLocationInWindow(at);
                // This is the item's centre in window coordinates. For example, an item at (0,
                // 300) that is 400 wide and 200 high is tapped at (200, 400).
                float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down and then an up 50 ms later at the same point read as a tap, not a drag.
                // They go through the activity's dispatch, so the list's own touch handling picks
                // the item.
                main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Polled until the tap has started something, then that intent is returned.
                return await(() -> shadowOf(app).getNextStartedActivity());
            }
        }
        // Reached only if no laid-out item has the key.
        throw new AssertionError("no module " + key);
    }

    /** Taps the header, then the row showing the text (a child's name, a teacher's school). */
    private void choose(String rowText) {
        grid();
        // The header opens the user list; its rows are bound afterwards, so the lookup is polled.
        main.findViewById(R.id.headerView).performClick();
        View row = await(() -> {
            RecyclerView users = main.findViewById(R.id.userList);
            for (int i = 0; i < users.getChildCount(); i++) {
                TextView title = users.getChildAt(i).findViewById(R.id.txtTitle);
                // The click goes to the row's mainLayout view, the sibling of the title that
                // matched.
                if (title != null && title.getText().toString().equals(rowText)) return users.getChildAt(i).findViewById(R.id.mainLayout);
            }
            return null;
        });
        row.performClick();
    }

    /** Shows the signed-in teacher's role at that school. */
    private void showSchool(String dsns) {
        grid();
        UserInfo current = RoleManager.getsInstance(app).getCurrentUser();
        // Nothing to do when the role at that school is already current.
        if (current.getApp().getDsns().equals(dsns)) return;
        for (UserInfo u : RoleManager.getsInstance(app).getUsers())
            if (u.getApp().getDsns().equals(dsns)) choose(u.getApp().getSchoolName());
        // Waits for RoleManager to report the switch before the caller reads the grid.
        await(() -> RoleManager.getsInstance(app).getCurrentUser().getApp().getDsns().equals(dsns) ? true : null);
    }

    /** The code is one the school issued to that role and person. */
    private void assertIssued(String dsns, String role, String id, String code) {
        // A missing code fails at once instead of matching nothing.
        assertNotNull(code);
        for (Element e : XmlHelper.selectElements(XmlHelper.parseXml(StandIn.section(dsns, "IdentityCodes")), "IdentityCode"))
            if (e.getAttribute("Code").equals(code)) {
                // Role and ID are joined as role/ID so that one assertion reports both. For
                // example, a teacher code for T101 must read teacher/T101.
                assertEquals(role + "/" + id, e.getAttribute("Role") + "/" + e.getAttribute("ID"));
                return;
            }
        // Reached only if no IdentityCode element at that school carries the code.
        fail("code not issued: " + code);
    }

    /**
     * Polls the school's Visits section until there is a Visit with this role and module and the
     * android platform.
     */
    private void awaitVisit(String dsns, String role, String module) {
        await(() -> {
            Element visits = XmlHelper.parseXml(StandIn.section(dsns, "Visits"));
            // A null parse counts as no visits yet, and polling goes on.
            if (visits != null)
                for (Element v : XmlHelper.selectElements(visits, "Visit"))
                    if (v.getAttribute("Role").equals(role) && v.getAttribute("Module").equals(module) && v.getAttribute("Platform").equals("android"))
                        return true;
            return null;
        });
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
