/*
 * Checks that the parent discipline bridge's sendRequest answers with the current child's merit
 * records and drops the first child's after a switch.
 */
package com.ixdadex.parent.discipline;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsDiscipline() throws Exception {
        openAsChild(JH, "31001");
        has(call("sendRequest"), "<StudentID>31001</StudentID>", "<Reason>熱心公務</Reason>");
        openAsChild(SH, "42001");
        // The first child's reason text is what must be gone.
        assertFalse(has(call("sendRequest"), "<Detail>小功一次</Detail>").contains("熱心公務"));
        closes();
    }
}
