/*
 * Holds one row of a role list, which is either a header or an entry whose role data sits in one
 * of the child, teacher, student or dominator fields. The constants hold the display labels for
 * the four role names.
 */
package tw.com.caldara.onecampusmobile.models;

import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.DominatorInfo;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;

public class RoleItem {

    public static final String DOMINATOR = "決策人員";

    public static final String PARENT = "家長";
    public static final String TEACHER = "老師";
    public static final String STUDENT = "學生";

    public boolean isHeader;
    public String roleName;
    public ChildInfo child;
    public TeacherInfo teacher;
    public StudentInfo student;
    public DominatorInfo dominator;


    /**
     * Each argument is stored as given, so nothing stops several of the info objects from being
     * set, or none of them.
     */
    public RoleItem(boolean isHeader,
                    String roleName,
                    ChildInfo child,
                    TeacherInfo teacher,
                    StudentInfo student,
                    DominatorInfo dominator){
        this.isHeader = false;
        this.roleName = "";

        this.isHeader = isHeader;
        this.roleName = roleName;
        this.child = child;
        this.teacher = teacher;
        this.student = student;
        this.dominator = dominator;
    }
}
