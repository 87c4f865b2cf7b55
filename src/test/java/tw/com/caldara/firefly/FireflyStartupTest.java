/*
 * Drives the example startup activity end to end under Robolectric, the way a parent or teacher
 * would use it. Each test signs a seeded account in by answering the LoginActivity intent with a
 * token from SignIn.as, then uses await until background loads fill the drawer. It then taps views
 * and chains screens, using next to build each started screen from its intent and handBack to
 * return a finished screen's result to its starter. The shared state is the Pupa singleton: setUp
 * rebuilds it after StandIn.reset, and tests read it back to check the current student, the
 * current school and the lists. TeacherExample and OwnModuleExample change the startup settings by
 * overriding prepareSettings.
 */
package tw.com.caldara.firefly;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.vision.CameraSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.SignIn;
import tw.com.caldara.firefly.child.AddChildActivity;
import tw.com.caldara.firefly.child.GoogleReading.GoogleScanner;
import tw.com.caldara.firefly.child.inputchildinfo.InputInfoActivity;
import tw.com.caldara.firefly.child.inputparentcode.ParentCodeActivity;
import tw.com.caldara.firefly.child.showparents.ShowParentsActivity;
import tw.com.caldara.firefly.school.AddSchoolActivity;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.login.ReAuthActivity;
import tw.com.caldara.firefly.model.ModuleInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.ui.HomeFragment;
import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.login.LoginActivity;
import tw.com.caldara.firefly.phone.PhoneNoActivity;
import tw.com.caldara.firefly.phone.PhoneVerifyCodeActivity;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;

/**
 * The README's example (ExampleStartupActivity, and as a teacher's app) used as a new user would: login, the drawer,
 * switching, adding a child or a school, showing parents, removing, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class FireflyStartupTest {
    /**
     * The two seeded school DSNS names; the switching tests expect the current app to move from
     * whichever one is current to the other.
     */
    private static final String JH = "jh-qingshan.example", SH = "sh-mingde.example";
    private Application app;
    /**
     * Starting the activity can replace the process-wide default handler, and the uncaught-error
     * test depends on a handler that reports to the school; tearDown puts the saved one back so
     * one test's handler does not outlive it.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the Pupa is rebuilt, so every test starts from the same seeded
        // accounts, children and schools.
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        // Without a fresh Pupa the singleton would keep an earlier test's Context and state.
        SignIn.freshPupa(app);
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Lets the screens' background tasks end here, so that none reports into the next test. */
    @After
    public void tearDown() throws InterruptedException {
        // The handler is restored first, then settle waits for the screens' background work so
        // that none of it runs into the next test.
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        ServicesTabSupport.settle();
    }

    /** The example as a teacher's app would set it up. */
    public static class TeacherExample extends ExampleStartupActivity {
        @Override
        protected void prepareSettings(Pupa pupa) {
            // super runs first, so the TEACHER identity set after it wins over whatever the base
            // settings chose.
            super.prepareSettings(pupa);
            pupa.setIdentityType(IdentityEnum.TEACHER);
        }
    }

    /** The example with one module of its own, which no seeded school enables. */
    public static class OwnModuleExample extends ExampleStartupActivity {
        @Override
        protected void prepareSettings(Pupa pupa) {
            // The own module is added only while the Pupa has none, so a repeated call does not
            // add it twice; it is added before super, so it already exists when the base
            // prepareSettings runs.
            if (pupa.getModules().isEmpty())
                pupa.addModule(new ModuleInfo("com.example.own", R.string.parent_attendance_module_name,
                        R.drawable.ic_apps_black_24dp, HomeFragment.class.getName(), "*:1campus.mobile.parent"));
            super.prepareSettings(pupa);
        }
    }

    /** Opens the example and answers its login screen with the seeded parent; waits for the drawer. */
    private ExampleStartupActivity signedIn() throws Exception {
        ExampleStartupActivity a = signedIn(ExampleStartupActivity.class, "parent@mail.example");
        // functions returns an empty list until lvFunctions is inflated, so this keeps polling
        // until the drawer lists more than one row.
        await(() -> functions(a).getCount() > 1);
        return a;
    }

    /** The example as a teacher's app, signed in as the seeded teacher; waits for the drawer with both schools. */
    private TeacherExample signedInTeacher() throws Exception {
        // Rebuilt here because tests call this after a parent activity has already used the
        // singleton in the same test.
        SignIn.freshPupa(app);
        TeacherExample t = signedIn(TeacherExample.class, "teacher@mail.example");
        Pupa pupa = Pupa.getInstance(t);
        // Waits for both seeded schools to be listed and for the header label to be filled in,
        // since both load in the background.
        await(() -> pupa.getMyAppInfos().size() == 2 && !text(t, R.id.txtMainUIUserName).isEmpty());
        return t;
    }

    /**
     * With no stored account, setup (create, start, resume) is expected to launch LoginActivity at
     * once; the answer goes back through onActivityResult without building the login screen.
     */
    private <T extends ExampleStartupActivity> T signedIn(Class<T> type, String mail) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(type);
        c.get().setTheme(R.style.AppTheme_NoActionBar); // what the app's manifest entry for it would give
        T a = c.setup().get();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        AccountToken token = SignIn.as(app, mail, mail.split("@")[0] + "123", login.getStringExtra("scope"));
        // receiveResult looks up the request code from the started intent and delivers 31215 as
        // the result code, with the AccountToken under "tokenstring".
        shadowOf(a).receiveResult(login, 31215, new Intent().putExtra("tokenstring", token));
        return a;
    }

    /** The next screen the activity started, checked to be of the given class, and built from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so the next call sees the screen started
        // after this one.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        // Built from the started intent so that its extras reach the new screen.
        ActivityController<T> c = Robolectric.buildActivity(type, i);
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        return c.setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it (startActivityForResult). */
    private static void handBack(Activity to, Activity finished) {
        // The result is handed back only after the screen has called finish, so the result code
        // and intent read from the shadow are final.
        assertTrue(finished.isFinishing());
        ShadowActivity s = shadowOf(finished);
        // The finished screen's own intent is the one its starter launched, which receiveResult
        // needs to find the matching request code.
        shadowOf(to).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    /** Answers the re-authorisation screen the activity opened as the signed-in account would. */
    private void reAuthorise(Activity a, String mail) throws Exception {
        // Re-authorisation is started from background work, so this waits with peek (which does
        // not consume) before taking the intent.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReAuthActivity.class.getName(), i.getComponent().getClassName());
        AccountToken t = SignIn.as(app, mail, mail.split("@")[0] + "123", i.getStringExtra("scope"));
        // Unlike login, which gets the whole AccountToken, re-authorisation gets back only the
        // access_token string taken out of the token JSON.
        String access = JSONUtil.getString(JSONUtil.parseToJSONObject(t.getTokenString()), "access_token");
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("access_token", access));
    }

    /** Picks 國中 / 新竹市 / 新竹市立青山國民中學 on a form with the type, county and school pickers. */
    private static void pickQingshan(Activity form) throws InterruptedException {
        // Only the type picker is retried until its list arrives; the county and school buttons
        // are clicked once, and their lists are read at once.
        openPicker(form, R.id.btnType);
        pick("國中");
        form.findViewById(R.id.btnCounty).performClick();
        pick("新竹市");
        form.findViewById(R.id.btnSchool).performClick();
        pick("新竹市立青山國民中學");
    }

    /** Taps a picker button until its list (loaded in the background) shows. */
    private static void openPicker(Activity a, int button) throws InterruptedException {
        // Each poll clicks again, so a click that came before the list loaded (no dialog, or an
        // empty one) is simply repeated.
        await(() -> {
            a.findViewById(button).performClick();
            return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size() > 0;
        });
    }

    /** Picks an entry of the list dialog now showing (a school picker step). */
    private static void pick(String item) throws InterruptedException {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rv = d.getRecyclerView();
        // The list is measured and laid out by hand at a fixed 1000 by 4000 pixels so that view
        // holders exist for its rows; without this findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        // Linear search for the entry with that exact text; if it is absent, get runs past the end
        // and throws, which fails the test.
        int i = 0;
        while (!d.getItems().get(i).toString().equals(item)) i++;
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Runs the work the click posted to the main looper, such as the selection callback and
        // closing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static ListView functions(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.lvFunctions);
        // Gives a detached empty ListView while lvFunctions is not yet in the layout, so polling
        // conditions read a count of 0 instead of hitting a null.
        return lv == null ? new ListView(a) : lv;
    }

    private static String text(Activity a, int id) {
        // Searches from the window's decor view, so the whole window's hierarchy is covered.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // Throws if the id is missing or is not a TextView, which fails the test at that point.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void loginShowsChildAndFunctionsAndLogoutReturnsToWelcome() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        List<String> ids = new ArrayList<>();
        for (StudentInfo s : pupa.getMyChildren()) ids.add(s.getStudentId());
        // The seeded parent has exactly these two children, in this order.
        assertEquals(Arrays.asList("31001", "42001"), ids);
        assertEquals(pupa.getCurrentStudent().getName(), text(a, R.id.txtMainUIUserName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_layout).getVisibility());
        ListView lv = functions(a);
        // The last row of the function list is logout.
        assertEquals("two modules and logout", 3, lv.getCount());

        // Logout asks for confirmation in an AlertDialog; pressing its positive button and idling
        // the looper carries the logout out.
        shadowOf(lv).performItemClick(lv.getCount() - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.welcome_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_layout).getVisibility());
        // After logout the welcome layout replaces the drawer and no school apps remain in Pupa.
        assertEquals(0, pupa.getMyAppInfos().size());
    }

    @Test
    public void drawerSwitchesChildAndSchoolAndOffersTheAddRow() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        String before = pupa.getCurrentApp().getDsns();
        ListView children = drawerList(a);
        // The list holds only the children that are not current, plus the add row, so two seeded
        // children give two rows.
        assertEquals("the other child and the add row", 2, children.getCount());
        shadowOf(children).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Whichever school was current before, the other must be current now: for example, JH
        // before means SH is expected.
        assertEquals(before.equals(JH) ? SH : JH, pupa.getCurrentApp().getDsns());
        assertEquals(pupa.getCurrentStudent().getName(), text(a, R.id.txtMainUIUserName));
        addChildFromDrawer(a);

        // The parent screen is finished before the teacher run, which rebuilds the Pupa singleton
        // in signedInTeacher.
        a.finish();
        TeacherExample t = signedInTeacher();
        Pupa tp = Pupa.getInstance(t);
        before = tp.getCurrentApp().getDsns();
        ListView schools = drawerList(t);
        shadowOf(schools).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.equals(JH) ? SH : JH, tp.getCurrentApp().getDsns());
        // For a teacher, the header shows the school's title instead of a student's name.
        assertEquals(tp.getCurrentApp().getTitle(), text(t, R.id.txtMainUIUserName));
        // drawerList taps the toggle again and returns the list as it stands after the switch.
        schools = drawerList(t);
        // The last row is the add row, which starts AddSchoolActivity for a teacher.
        shadowOf(schools).performItemClick(schools.getCount() - 1);
        next(t, AddSchoolActivity.class);
    }

    @Test
    public void notificationWithoutModuleKeyOpensItsChild() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        // Chooses the child that is not current: index 1 if the first child is current, otherwise
        // index 0.
        StudentInfo other = pupa.getMyChildren().get(pupa.getMyChildren().get(0).getStudentId()
                .equals(pupa.getCurrentStudent().getStudentId()) ? 1 : 0);
        // The notification intent carries only DSNS and TARGETID, with no module key; it should
        // still make that child current.
        a.onNewIntent(new Intent().putExtra("DSNS", other.getDSNS()).putExtra("TARGETID", other.getStudentId()));
        assertEquals(other.getStudentId(), pupa.getCurrentStudent().getStudentId());
    }

    @Test
    public void switchingChildWhenNoSchoolEnablesTheAppsModuleShowsHome() throws Exception {
        OwnModuleExample a = signedIn(OwnModuleExample.class, "parent@mail.example");
        Pupa pupa = Pupa.getInstance(a);
        // This waits for the current student's name to appear in the header instead of for the
        // function list.
        await(() -> pupa.getCurrentStudent() != null && pupa.getCurrentStudent().getName().equals(text(a, R.id.txtMainUIUserName)));
        String before = pupa.getCurrentApp().getDsns();
        shadowOf(drawerList(a)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.equals(JH) ? SH : JH, pupa.getCurrentApp().getDsns());
        assertEquals(pupa.getCurrentStudent().getName(), text(a, R.id.txtMainUIUserName));
    }

    /** Opens the drawer's list of the other children (or schools) and the add row. */
    private static ListView drawerList(ExampleStartupActivity a) {
        // Tapping the toggle expands the list of others, and idling runs the posted work before
        // the list is read.
        a.findViewById(R.id.more_change_student).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) a.findViewById(R.id.lvChildren);
    }

    /** Opens the add-child screen from the drawer's add row. */
    private AddChildActivity addChildFromDrawer(ExampleStartupActivity a) {
        ListView children = drawerList(a);
        // The add row is always last, after the other children or schools.
        shadowOf(children).performItemClick(children.getCount() - 1);
        return next(a, AddChildActivity.class);
    }

    /** Hands the add-child result to the startup screen and waits for the reloaded drawer to show the child. */
    private void assertAddedAndCurrent(ExampleStartupActivity a, AddChildActivity add, String studentId, int children) throws Exception {
        // The add screen finishes itself once its own child screen has returned, and the wait
        // covers its background add.
        await(add::isFinishing);
        assertEquals(AddChildActivity.RESULT_CHILD_ADDED, shadowOf(add).getResultCode());
        handBack(a, add);
        Pupa pupa = Pupa.getInstance(a);
        // The drawer reloads in the background, so this waits until the count, the current student
        // and the header all agree.
        await(() -> pupa.getMyChildren().size() == children && pupa.getCurrentStudent() != null
                && studentId.equals(pupa.getCurrentStudent().getStudentId())
                && pupa.getCurrentStudent().getName().equals(text(a, R.id.txtMainUIUserName)));
    }

    @Test
    public void addChildByParentCodeAndByQr() throws Exception {
        ExampleStartupActivity a = signedIn();
        AddChildActivity add = addChildFromDrawer(a);
        add.findViewById(R.id.btnCode).performClick();
        ParentCodeActivity code = next(add, ParentCodeActivity.class);
        pickQingshan(code);
        // The parent code and the relation are what the server checks for this child at the chosen
        // school.
        type(code, R.id.txtParentCode, "P-JH-1002");
        type(code, R.id.txtRelation, "母親");
        code.findViewById(R.id.btnOK).performClick();
        // The code screen's result goes back to the add screen, and assertAddedAndCurrent then
        // passes the add screen's result on to the startup screen.
        handBack(add, code);
        // Three children: the two seeded ones plus 31002.
        assertAddedAndCurrent(a, add, "31002", 3);

        // By QR: the detour through the school's application reference and re-authorisation.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted just above, the scan button is expected to start GoogleScanner
        // directly, which next asserts.
        add = addChildFromDrawer(a);
        add.findViewById(R.id.btnScan).performClick();
        GoogleScanner scanner = next(add, GoogleScanner.class);
        CameraSource.scan("P-SH-2002@"); // no school after the '@'
        await(scanner::isFinishing);
        handBack(add, scanner);
        // The malformed code gives a toast and starts nothing, so the next scan begins from the
        // same add screen.
        assertEquals(app.getString(R.string.add_child_error_invalid_qrcode), ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.btnScan).performClick();
        scanner = next(add, GoogleScanner.class);
        // A valid scan is the parent code, then '@', then the school's DSNS.
        CameraSource.scan("P-SH-2002@" + SH);
        await(scanner::isFinishing);
        handBack(add, scanner);
        // The QR path opens re-authorisation before the child is added.
        reAuthorise(add, "parent@mail.example");
        // Four children: the three before plus 42002.
        assertAddedAndCurrent(a, add, "42002", 4);
    }

    @Test
    public void newParentAddsChildByStudentNumberInANewSchool() throws Exception {
        ExampleStartupActivity a = signedIn(ExampleStartupActivity.class, "newcomer@mail.example");
        // A new parent has no children, so startup itself opens the add-child screen; the wait
        // covers the background load that decides this.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        AddChildActivity add = next(a, AddChildActivity.class);
        add.findViewById(R.id.btnInputInfo).performClick();
        InputInfoActivity info = next(add, InputInfoActivity.class);
        openPicker(info, R.id.txtSchoolName);
        pick("新竹市立青山國民中學");
        type(info, R.id.txtStudentNumber, "1080003");
        type(info, R.id.txtIdNumber, "A123456782");
        type(info, R.id.txtRelation, "父親");
        info.findViewById(R.id.btnOK).performClick();
        handBack(add, info);
        // After re-authorisation, the add confirms in a MaterialDialog, which is answered with its
        // positive button.
        reAuthorise(add, "newcomer@mail.example");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The newcomer ends up with just one child, 31002.
        assertAddedAndCurrent(a, add, "31002", 1);
    }

    @Test
    public void newTeacherAddsSchoolByTeacherCode() throws Exception {
        TeacherExample a = signedIn(TeacherExample.class, "newcomer@mail.example");
        // A new teacher has no schools, so startup opens AddSchoolActivity by itself.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        AddSchoolActivity add = next(a, AddSchoolActivity.class);
        pickQingshan(add);
        type(add, R.id.txtTeacherCode, "T-JH-0102");
        add.findViewById(R.id.btnOK).performClick();
        reAuthorise(add, "newcomer@mail.example");
        // The result code is checked as soon as re-authorisation has been answered, before the
        // result is handed back.
        assertEquals(AddSchoolActivity.RESULT_SCHOOL_ADDED, shadowOf(add).getResultCode());
        handBack(a, add);
        Pupa pupa = Pupa.getInstance(a);
        // The header shows the new school's title once the reload finishes.
        await(() -> pupa.getMyAppInfos().size() == 1 && "青山國中".equals(text(a, R.id.txtMainUIUserName)));
        assertEquals(JH, pupa.getCurrentApp().getDsns());
    }

    @Test
    public void teacherAddingASchoolAlreadyListedIsOnlyReauthorised() throws Exception {
        TeacherExample t = signedInTeacher();
        ListView schools = drawerList(t);
        shadowOf(schools).performItemClick(schools.getCount() - 1);
        AddSchoolActivity add = next(t, AddSchoolActivity.class);
        pickQingshan(add);
        type(add, R.id.txtTeacherCode, "T-JH-0101");
        add.findViewById(R.id.btnOK).performClick();
        reAuthorise(add, "teacher@mail.example");
        // Lets background work end before the assertions, so any second screen it might start
        // would already be recorded.
        ServicesTabSupport.settle();
        assertEquals(AddSchoolActivity.RESULT_SCHOOL_ADDED, shadowOf(add).getResultCode());
        // A school that is already listed is only re-authorised: no further screen follows.
        assertNull("a second OAuth screen", shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void teacherAddingASchoolSeesWhyItsReferenceFailed() throws Exception {
        TeacherExample a = signedIn(TeacherExample.class, "newcomer@mail.example");
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        AddSchoolActivity add = next(a, AddSchoolActivity.class);
        pickQingshan(add);
        type(add, R.id.txtTeacherCode, "T-JH-0102");
        // Tokens expire before OK is pressed, so the application-reference call fails.
        StandIn.expireTokens();
        add.findViewById(R.id.btnOK).performClick();
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("發生錯誤:"));
        // The failure shows a toast and starts no re-authorisation screen.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void showParentsListsEachChildsParents() throws Exception {
        AddChildActivity add = addChildFromDrawer(signedIn());
        add.findViewById(R.id.btnShowParent).performClick();
        ShowParentsActivity show = next(add, ShowParentsActivity.class);
        ListView lv = (ListView) show.findViewById(R.id.lsvParents);
        // The adapter is set only after the parents are loaded in the background.
        await(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // getView inflates each child's row, and that row holds a nested list of that child's
            // parents.
            ListView parents = (ListView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lstChildParents);
            assertEquals(1, parents.getAdapter().getCount());
            View row = parents.getAdapter().getView(0, null, parents);
            // Every seeded child lists exactly one parent, the signed-in parent, with the same
            // login name and relation.
            assertEquals("Email：parent@mail.example", text(row, R.id.txtParentLoginName));
            assertEquals("關係：父親", text(row, R.id.txtParentRelationship));
        }
    }

    /** Taps the delete mark of the drawer's first other child or school and waits for it to leave the list. */
    private static void removeFirstOther(ExampleStartupActivity a) throws Exception {
        ListView list = drawerList(a);
        // Two rows: the one other entry plus the add row.
        assertEquals(2, list.getCount());
        // getView builds a new row for position 0, and tapping its delete mark starts the removal
        // in the background.
        list.getAdapter().getView(0, null, list).findViewById(R.id.txt_delete).performClick();
        // Only the add row is left once the removal has reloaded the list.
        await(() -> list.getCount() == 1);
    }

    @Test
    public void removingChildOrSchoolFromTheDrawerRemovesIt() throws Exception {
        ExampleStartupActivity a = signedIn();
        Pupa pupa = Pupa.getInstance(a);
        // The current child is kept; only the other child is removed.
        String kept = pupa.getCurrentStudent().getStudentId();
        removeFirstOther(a);
        assertEquals(1, pupa.getMyChildren().size());
        assertEquals(kept, pupa.getMyChildren().get(0).getStudentId());

        a.finish();
        TeacherExample t = signedInTeacher();
        Pupa tp = Pupa.getInstance(t);
        // The teacher's current school is kept and the other school is removed.
        String school = tp.getCurrentApp().getDsns();
        removeFirstOther(t);
        assertEquals(1, tp.getMyAppInfos().size());
        assertEquals(school, tp.getMyAppInfos().get(0).getDsns());
    }

    @Test
    public void uncaughtErrorOnAScreenReachesTheSchool() throws Exception {
        ExampleStartupActivity a = signedIn();
        String dsns = Pupa.getInstance(a).getCurrentApp().getDsns();
        // The thread has no handler of its own, so its exception reaches the default handler
        // installed by the running app.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom on a screen");
        });
        t.start();
        t.join();
        // The school's "Exceptions" section must record the message, the signed-in account and the
        // activity class.
        String log = StandIn.section(dsns, "Exceptions");
        assertTrue(log, log.contains("boom on a screen") && log.contains("parent@mail.example")
                && log.contains(ExampleStartupActivity.class.getName()));
    }

    @Test
    public void layoutOnlyScreensShowTheirTexts() {
        // screens and shown are matched by index: shown[i] lists the string ids screen i should
        // display, in layout order.
        List<Class<? extends Activity>> screens = Arrays.asList(SplashScreenActivity.class, WelcomeActivity.class,
                TestActivity.class, PhoneNoActivity.class, PhoneVerifyCodeActivity.class);
        int[][] shown = {{R.string.ff_welcome}, {R.string.ff_welcome}, {R.string.ff_test},
                {R.string.ff_phone_no, R.string.ff_next}, {R.string.ff_verify_code, R.string.ff_ok}};
        for (int i = 0; i < shown.length; i++) {
            Activity a = Robolectric.buildActivity(screens.get(i)).setup().get();
            // The first child of android.R.id.content is the root of the layout the screen set.
            ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            List<String> texts = new ArrayList<>(), expected = new ArrayList<>();
            // Only direct children are collected; EditText is left out because it extends
            // TextView, while a Button, which also extends TextView, is counted.
            for (int v = 0; v < layout.getChildCount(); v++)
                if (layout.getChildAt(v) instanceof TextView && !(layout.getChildAt(v) instanceof EditText))
                    texts.add(((TextView) layout.getChildAt(v)).getText().toString());
            for (int id : shown[i]) expected.add(app.getString(id));
            assertEquals(screens.get(i).getName(), expected, texts);
        }
    }
}
