/*
 * Tests AddStudentActivity: a full join with a student code and two picker guards. The join picks
 * type, city and school, submits the code, confirms the success dialog and checks with
 * assertJoined. The guards check the snackbar when the school list has not arrived yet and when
 * the school picker is tapped before a type is chosen.
 */
package tw.com.caldara.onecampusmobile.setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import tw.com.caldara.onecampusmobile.R;

import static org.junit.Assert.assertEquals;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.settle;

/** A student joins a school with the student code. */
@RunWith(RobolectricTestRunner.class)
public class AddStudentActivityTest extends AddRoleTestBase {

    @Test
    public void joinsWithStudentCode() throws Exception {
        AddStudentActivity a = Robolectric.buildActivity(AddStudentActivity.class).setup().get();
        settle();
        tap(a, R.id.addstudent_student_code_choose_type);
        pick("國中");
        pick("新竹市");
        pick("新竹市立青山國民中學");
        type(a, R.id.addstudent_student_code_code, "S-JH-1002");
        tap(a, R.id.addstudent_student_code_submit);

        // The success dialog's button goes on to the main screen.
        confirm();
        // Only after the dialog is confirmed is the main screen started, so the check follows
        // confirm().
        assertJoined(a, "student 31002", JH);
    }

    @Test
    public void typeBeforeTheSchoolListSaysItIsMissing() throws Exception {
        // The school list is still on its way.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // No settle here: with the executor replaced by a no-op, the school list task never runs.
        AddStudentActivity a = Robolectric.buildActivity(AddStudentActivity.class).setup().get();
        tap(a, R.id.addstudent_student_code_choose_type);

        assertEquals(a.getString(R.string.addstudent_get_school_list_failed), snackbar(a));
    }

    @Test
    public void schoolBeforeTypeAsksForTheType() throws Exception {
        AddStudentActivity a = Robolectric.buildActivity(AddStudentActivity.class).setup().get();
        // Settling first makes sure the list has loaded, so the snackbar is about the missing type
        // and not the missing list.
        settle();
        tap(a, R.id.addstudent_student_code_choose_school);

        assertEquals(a.getString(R.string.addstudent_choose_type_first), snackbar(a));
    }
}
