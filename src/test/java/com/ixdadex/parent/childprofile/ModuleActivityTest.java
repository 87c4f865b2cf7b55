/*
 * Checks that the parent profile bridge returns the current child's id, name, class and birth
 * date, and only the second child's profile after the switch.
 */
package com.ixdadex.parent.childprofile;

import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsTheChosenChildsProfile() throws Exception {
        openAsChild(JH, "31001");
        has(call("getChildProfile"), "<ID>31001</ID>", "<Name>林佳穎</Name>", "<ClassName>801</ClassName>", "<Birthdate>2005-09-14</Birthdate>");
        openAsChild(SH, "42001");
        // The first child's id must not appear once the second child is chosen.
        assertFalse(has(call("getChildProfile"), "<Name>林冠宇</Name>", "<Birthdate>2003-11-02</Birthdate>").contains("31001"));
        closes();
    }
}
