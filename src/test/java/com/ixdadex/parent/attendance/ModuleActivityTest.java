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
        openAsChild(JH, "J1001");
        has(call("getAbsences"), "<Name>遲到</Name>");
        has(call("getAttendances"), "<StudentID>J1001</StudentID>", "<Absence>遲到</Absence>");
        openAsChild(SH, "S2001");
        assertFalse(has(call("getAttendances"), "<StudentID>S2001</StudentID>", "<Absence>病假</Absence>").contains("J1001"));
        closes();
    }
}
