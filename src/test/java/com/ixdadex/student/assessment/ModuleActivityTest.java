/*
 * Opens the student assessment module as the signed-in student and checks that getCourses returns
 * the course together with its assessment item and that item's recorded value.
 */
package com.ixdadex.student.assessment;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void listsMyCoursesWithMyAssessments() throws Exception {
        openAsStudent();
        has(call("getCourses"), "<Name>101 英文</Name>", "<Name>口說測驗</Name>", "<Value>85</Value>");
        closes();
    }
}
