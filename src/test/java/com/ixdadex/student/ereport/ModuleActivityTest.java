/*
 * Checks the student e-report bridge for the signed-in student at SH. The report list holds the
 * file named after that student's ID, and the access token names SH as its dsns and carries a
 * non-empty token.
 */
package com.ixdadex.student.ereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixdadex.ParentStudentBridgeTest;

import org.json.JSONObject;
import org.junit.Test;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void listsMyReports() throws Exception {
        openAsStudent();
        has(call("getReportList"), "<Url>https://dsa.example/ereport/42001-107-1.pdf</Url>");
        JSONObject token = new JSONObject(call("getAccessToken"));
        assertEquals(SH, token.getString("dsns"));
        assertFalse(token.getString("accessToken").isEmpty());
        closes();
    }
}
