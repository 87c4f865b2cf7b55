/*
 * Tests AddTeacherActivity joining a school with a teacher code. mingdeForm picks the high-school
 * type, city and school shared by both tests. A correct code is confirmed through the success
 * dialog and checked with assertJoined. A code from the other school leaves a snackbar, no started
 * screen, no role at SH and no application.
 */
package tw.com.caldara.onecampusmobile.setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import tw.com.caldara.onecampusmobile.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;

/** A teacher joins a school with the teacher code. */
@RunWith(RobolectricTestRunner.class)
public class AddTeacherActivityTest extends AddRoleTestBase {

    /**
     * Settles before picking so the school list is there when the type picker opens.
     */
    private AddTeacherActivity mingdeForm() throws InterruptedException {
        AddTeacherActivity a = Robolectric.buildActivity(AddTeacherActivity.class).setup().get();
        settle();
        tap(a, R.id.addteacher_teacher_code_choose_type);
        pick("高中");
        pick("臺北市");
        pick("臺北市立明德高級中學");
        return a;
    }

    @Test
    public void joinsWithTeacherCode() throws Exception {
        AddTeacherActivity a = mingdeForm();
        type(a, R.id.addteacher_teacher_code_code, "T-SH-0202");
        tap(a, R.id.addteacher_teacher_code_submit);

        // The success dialog must be confirmed before MainActivity is started.
        confirm();
        assertJoined(a, "teacher T202", SH);
    }

    @Test
    public void wrongTeacherCodeAddsNothing() throws Exception {
        AddTeacherActivity a = mingdeForm();
        // Another school's code.
        type(a, R.id.addteacher_teacher_code_code, "T-JH-0102");
        // The code belongs to JH while SH is picked, so the lookup finds no teacher.
        tap(a, R.id.addteacher_teacher_code_submit);

        assertEquals(a.getString(R.string.addteacher_teacher_not_found), snackbar(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The rejected code leaves the account with no role at SH.
        assertEquals(Collections.emptyList(), rolesAt(SH));
        assertEquals(Collections.emptyList(), applications());
    }
}
