/*
 * Checks that the parent service-learning reply follows the chosen child: the JH child's record
 * with its reason and hours, then the SH child's record, which must not carry the first child's
 * reason.
 */
package com.ixdadex.parent.servicelearning;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsServiceLearning() throws Exception {
        openAsChild(JH, "31001");
        has(call("sendRequest"), "<StudentID>31001</StudentID>", "<Reason>社區淨街</Reason>", "<Hours>2</Hours>");
        openAsChild(SH, "42001");
        assertFalse(has(call("sendRequest"), "<Reason>圖書館志工</Reason>").contains("社區淨街"));
        closes();
    }
}
