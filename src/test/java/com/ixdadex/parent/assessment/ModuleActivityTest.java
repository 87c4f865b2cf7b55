/*
 * Checks that the parent assessment bridge returns the courses and scores of whichever child is
 * current, switching from a junior-high child to a senior-high one.
 */
package com.ixdadex.parent.assessment;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void listsTheChosenChildsCoursesWithTheirAssessments() throws Exception {
        openAsChild(JH, "31001");
        has(call("getCourses"), "<Name>801 國文</Name>", "<Name>作文一</Name>", "<Value>90</Value>");
        openAsChild(SH, "42001");
        // The second answer must not keep the first child's composition item.
        assertFalse(has(call("getCourses"), "<Name>101 英文</Name>", "<Name>口說測驗</Name>", "<Value>85</Value>").contains("作文一"));
        closes();
    }
}
