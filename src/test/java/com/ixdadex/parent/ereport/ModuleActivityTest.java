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
        openAsChild(JH, "J1001");
        has(call("getReportList"), "<Url>https://dsa.example/ereport/J1001-107-1.pdf</Url>");
        JSONObject token = new JSONObject(call("getAccessToken"));
        assertEquals(JH, token.getString("dsns"));
        assertFalse(token.getString("accessToken").isEmpty());
        openAsChild(SH, "S2001");
        assertFalse(has(call("getReportList"), "S2001-107-1.pdf").contains("J1001"));
        closes();
    }
}
