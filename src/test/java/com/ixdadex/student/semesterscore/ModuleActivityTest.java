/*
 * Checks the student semester-score bridge: its module config carries the module's own key, and
 * sendRequest returns the student's subject score tagged with the SH school's CoreSystem.
 */
package com.ixdadex.student.semesterscore;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMySemesterScores() throws Exception {
        openAsStudent();
        has(call("getModuleConfig"), "<Key>com.ixdadex.student.semesterscore</Key>");
        has(call("sendRequest"), "<StudentID>42001</StudentID>", "<Subject>英文</Subject>", "<Score>82</Score>", "<CoreSystem>高中日校</CoreSystem>");
        closes();
    }
}
