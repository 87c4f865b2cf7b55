/*
 * Checks that the parent semester-score bridge returns scores for the chosen child, each tagged
 * with that child's school CoreSystem, and that the first child's ID is absent after switching to
 * the SH child.
 */
package com.ixdadex.parent.semesterscore;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsSemesterScores() throws Exception {
        openAsChild(JH, "31001");
        has(call("getModuleConfig"), "<Key>com.ixdadex.parent.semscore</Key>");
        has(call("sendRequest"), "<StudentID>31001</StudentID>", "<Score>85</Score>", "<CoreSystem>國中新竹</CoreSystem>");
        openAsChild(SH, "42001");
        assertFalse(has(call("sendRequest"), "<StudentID>42001</StudentID>", "<Score>82</Score>", "<CoreSystem>高中日校</CoreSystem>").contains("31001"));
        closes();
    }
}
