/*
 * Checks that the student service-learning sendRequest returns the signed-in student's record with
 * its reason and hours.
 */
package com.ixdadex.student.servicelearning;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyServiceLearning() throws Exception {
        openAsStudent();
        has(call("sendRequest"), "<StudentID>42001</StudentID>", "<Reason>圖書館志工</Reason>", "<Hours>3</Hours>");
        closes();
    }
}
