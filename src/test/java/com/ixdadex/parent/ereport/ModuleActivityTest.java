/*
 * Checks that the parent e-report bridge answers for whichever child is chosen: the child at JH
 * gets its report list and an access token for that school, then the child at SH gets a list of
 * its own.
 */
package com.ixdadex.parent.ereport;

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
    public void listsTheChosenChildsReports() throws Exception {
        openAsChild(JH, "31001");
        has(call("getReportList"), "<Url>https://dsa.example/ereport/31001-107-1.pdf</Url>");
        JSONObject token = new JSONObject(call("getAccessToken"));
        assertEquals(JH, token.getString("dsns"));
        assertFalse(token.getString("accessToken").isEmpty());
        openAsChild(SH, "42001");
        // After the switch the reply must hold the SH child's report file, and the first child's
        // ID must not appear anywhere in it.
        assertFalse(has(call("getReportList"), "42001-107-1.pdf").contains("31001"));
        closes();
    }
}
