/*
 * Checks that the student profile bridge's getPersonalProfile reply holds the signed-in student's
 * ID, name, phone and birthdate.
 */
package com.ixdadex.student.personalprofile;

import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyProfile() throws Exception {
        openAsStudent();
        has(call("getPersonalProfile"), "<ID>42001</ID>", "<Name>林冠宇</Name>", "<StudentPhone>886912000003</StudentPhone>", "<Birthdate>2003-11-02</Birthdate>");
        closes();
    }
}
