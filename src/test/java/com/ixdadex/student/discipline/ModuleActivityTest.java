/*
 * Checks that the student discipline bridge's sendRequest returns the record of the signed-in
 * student, 42001, with its detail text.
 */
package com.ixdadex.student.discipline;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyDiscipline() throws Exception {
        openAsStudent();
        has(call("sendRequest"), "<StudentID>42001</StudentID>", "<Detail>小功一次</Detail>");
        closes();
    }
}
