/*
 * Checks that the parent attendance bridge lists absence kinds and the current child's records,
 * and that after a switch of child it returns only the new child's records.
 */
package com.ixdadex.parent.attendance;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsAttendance() throws Exception {
        openAsChild(JH, "31001");
        has(call("getAbsences"), "<Name>遲到</Name>");
        has(call("getAttendances"), "<StudentID>31001</StudentID>", "<Absence>遲到</Absence>");
        openAsChild(SH, "42001");
        // The first child's id must not appear, so none of that child's records carry over.
        assertFalse(has(call("getAttendances"), "<StudentID>42001</StudentID>", "<Absence>病假</Absence>").contains("31001"));
        closes();
    }
}
