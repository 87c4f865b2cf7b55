/*
 * Drives ChooseServiceOrAddRoleActivity under Robolectric through its two ways out. One test taps
 * add-role, follows the intent it started into AddRoleActivity, and taps each option there in
 * turn. The other taps go-to-service and checks that the chooser finishes with RESULT_OK. Each
 * test builds its own activities, so the tests share no state.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.caldara.onecampusmobile.setting.AddChildActivity;
import tw.com.caldara.onecampusmobile.setting.AddStudentActivity;
import tw.com.caldara.onecampusmobile.setting.AddTeacherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chooser a user with no role sees: go to the services, or add a role (and which one). */
@RunWith(RobolectricTestRunner.class)
public class ChooseServiceOrAddRoleActivityTest {

    @Test
    public void addRoleLeadsToEachWayIn() {
        ChooseServiceOrAddRoleActivity chooser = Robolectric.buildActivity(ChooseServiceOrAddRoleActivity.class).setup().get();
        chooser.findViewById(R.id.layout_addRole).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AddRoleActivity.class.getName(), next.getComponent().getClassName());
        // The chooser stays underneath.
        assertTrue(!chooser.isFinishing());

        // The menu is built from the exact intent the chooser started, so it sees whatever extras
        // the chooser put in it.
        AddRoleActivity menu = Robolectric.buildActivity(AddRoleActivity.class, next).setup().get();
        // options and screens are parallel arrays: tapping options[i] must start screens[i], so
        // the two arrays must keep the same length and order.
        int[] options = {R.id.layoutIAmParent, R.id.layoutIAmTeacher, R.id.layoutIAmStudent, R.id.layoutOpenAccountLinking};
        Class<?>[] screens = {AddChildActivity.class, AddTeacherActivity.class, AddStudentActivity.class, AccountLinkingActivity.class};
        for (int i = 0; i < options.length; i++) {
            menu.findViewById(options[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only what
            // its own tap started. A tap that starts nothing yields null, and the test errors on
            // getComponent.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void goToServiceReturnsOk() {
        ChooseServiceOrAddRoleActivity chooser = Robolectric.buildActivity(ChooseServiceOrAddRoleActivity.class).setup().get();
        chooser.findViewById(R.id.layoutGoToService).performClick();

        // Finishing with RESULT_OK is the answer MainActivity gets back, since it starts this
        // chooser for a result (MainScreenTest checks that).
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }
}
