/*
 * Tests AddChildActivity, where a newcomer adds a child by parent code, by the parent-code QR, or
 * by student number and ID number. Each test builds the activity, taps menu entries and picker
 * items with the AddRoleTestBase helpers and settles pending work after each step. Success is
 * checked with assertJoined: MainActivity is started, the account holds exactly that one role at
 * the school, and it has exactly one application. Failures are checked by the snackbar text, no
 * started activity and, where shown, no roles or applications left behind.
 */
package tw.com.caldara.onecampusmobile.setting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;

/** A parent adds a child: by parent code, by the parent-code QR, by student number and ID number. */
@RunWith(RobolectricTestRunner.class)
public class AddChildActivityTest extends AddRoleTestBase {

    /**
     * Settling after setup lets the school list load finish, so the pickers tapped next have their
     * entries.
     */
    private AddChildActivity open() throws InterruptedException {
        AddChildActivity a = Robolectric.buildActivity(AddChildActivity.class).setup().get();
        settle();
        return a;
    }

    /** Opens the parent-code form and picks 國中 / 新竹市 / 青山國中 / 母親. */
    private AddChildActivity parentCodeForm() throws InterruptedException {
        // Each pick reads the latest alert dialog, so the order type, city, school, relationship
        // must match the order in which the dialogs appear.
        AddChildActivity a = open();
        tap(a, R.id.layoutAddByParentCode);
        // The parent-code frame must be showing before its pickers and fields are used.
        assertEquals(View.VISIBLE, a.findViewById(R.id.addchild_parent_code_frame).getVisibility());
        tap(a, R.id.addchild_parent_code_choose_type);
        pick("國中");
        pick("新竹市");
        pick("新竹市立青山國民中學");
        pick("母親");
        return a;
    }

    @Test
    public void byParentCode() throws Exception {
        AddChildActivity a = parentCodeForm();
        type(a, R.id.addchild_parent_code_code, "P-JH-1002");
        tap(a, R.id.addchild_parent_code_submit);

        // Code P-JH-1002 yields a parent role for 31002 at JH and JH as the only application.
        assertJoined(a, "parent 31002", JH);
    }

    @Test
    public void byQRCode() throws Exception {
        AddChildActivity a = open();
        tap(a, R.id.layoutAddByQRCode);
        // Choosing QR first asks for the camera permission, and the camera is the first permission
        // in that request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The person allows the camera, then holds the child's parent-code QR before it.
        a.onRequestPermissionsResult(1024, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The QR text carries the school after "@", so no pickers are needed and the join lands at
        // SH.
        CameraSource.scan("P-SH-2002@" + SH);
        // Lets the lookup and join that the scan set off finish before the checks.
        settle();

        assertJoined(a, "parent 42002", SH);
    }

    /** QR, back to the menu and QR again: the camera view's surface goes and comes back, as on a device. */
    @Test
    public void qrCodeAgainAfterTheMenu() throws Exception {
        AddChildActivity a = open();
        // Works with the camera view's fake surface holder and the callbacks the activity
        // registered on it.
        SurfaceView camera = a.findViewById(R.id.addchild_qr_code_camera_view_x1);
        Set<SurfaceHolder.Callback> callbacks = shadowOf(camera).getFakeSurfaceHolder().getCallbacks();
        // Two rounds make the second QR entry run after the surface has been destroyed once.
        for (int i = 0; i < 2; i++) {
            tap(a, R.id.layoutAddByQRCode);
            a.onRequestPermissionsResult(1024, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
            // Loops over a copy, so a callback that adds or removes callbacks does not disturb the
            // loop.
            for (SurfaceHolder.Callback c : new ArrayList<>(callbacks)) c.surfaceCreated(camera.getHolder());
            // Back from the QR frame returns to the menu, and the surface is then destroyed as on
            // a device.
            a.onBackPressed();
            for (SurfaceHolder.Callback c : new ArrayList<>(callbacks)) c.surfaceDestroyed(camera.getHolder());
        }
        // Reaching this line means neither round threw, and the menu is the screen left showing.
        assertEquals(View.VISIBLE, a.findViewById(R.id.addchild_menu_frame).getVisibility());
    }

    @Test
    public void byStudentNumberAndIdNumber() throws Exception {
        AddChildActivity a = open();
        tap(a, R.id.layoutAddByStudentInfo);
        tap(a, R.id.addchild_studentinfo_choose_type);
        // The student-info route picks the same type, city, school and relationship chain, here
        // for SH.
        pick("高中");
        pick("臺北市");
        pick("臺北市立明德高級中學");
        pick("父親");
        type(a, R.id.addchild_studentinfo_student_number, "610015");
        type(a, R.id.addchild_studentinfo_ssn, "B223456784");
        tap(a, R.id.addchild_studentinfo_submit);

        // The same role as the QR test, so both routes reach the same child at SH.
        assertJoined(a, "parent 42002", SH);
    }

    @Test
    public void emptyParentCodeAsksForIt() throws Exception {
        AddChildActivity a = parentCodeForm();
        // Submits with the code field empty.
        tap(a, R.id.addchild_parent_code_submit);

        assertEquals(a.getString(R.string.addchild_byparentcode_hint_inputparentcode), snackbar(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An empty code reaches no server: the account still has no application.
        assertEquals(Collections.emptyList(), applications());
    }

    @Test
    public void childAlreadyAddedAddsNothing() throws Exception {
        // Signs in as PARENT in place of the newcomer the base class signed in before this test.
        ServicesTabSupport.signInCloud(context, ServicesTabSupport.PARENT);
        AddChildActivity a = parentCodeForm();
        // 31001's parent code; the parent has that child already.
        type(a, R.id.addchild_parent_code_code, "P-JH-1001");
        tap(a, R.id.addchild_parent_code_submit);

        // An already-added child gets the same not-found message as an unknown code.
        assertEquals(a.getString(R.string.addchild_student_not_found), snackbar(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wrongParentCodeAddsNothing() throws Exception {
        AddChildActivity a = parentCodeForm();
        // 31002's student code, not its parent code.
        type(a, R.id.addchild_parent_code_code, "S-JH-1002");
        tap(a, R.id.addchild_parent_code_submit);

        assertEquals(a.getString(R.string.addchild_student_not_found), snackbar(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A rejected code leaves no role at JH and no application.
        assertEquals(Collections.emptyList(), rolesAt(JH));
        assertEquals(Collections.emptyList(), applications());
    }
}
