/*
 * Checks the student attendance bridge: getAbsences lists the absence names, and getAttendances
 * returns the signed-in student's records using one of those names.
 */
package com.ixdadex.student.attendance;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyAttendance() throws Exception {
        openAsStudent();
        has(call("getAbsences"), "<Name>病假</Name>");
        has(call("getAttendances"), "<StudentID>42001</StudentID>", "<Absence>病假</Absence>");
        closes();
    }
}
