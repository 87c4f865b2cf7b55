/*
 * Checks the student homework bridge with a session cookie stored before the module opens. The
 * token carries the student's name and a non-empty access token. getCookie returns the stored
 * session value k9, and the event status lists the student's homework.
 */
package com.ixdadex.student.homeworktrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.ixdadex.ParentStudentBridgeTest;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyHomework() throws Exception {
        new ForwardingCookieHandler(null).put(URI.create("http://learning-portal.example"), Map.of("Set-Cookie", List.of("_1know_session=k9")));
        openAsStudent();
        JSONObject token = new JSONObject(call("getAccessToken"));
        assertEquals("林冠宇", token.getString("name"));
        assertFalse(token.getString("accessToken").isEmpty());
        assertEquals("k9", call("getCookie"));
        has(call("getEventStatus"), "<Title>Unit 3 閱讀心得</Title>", "<Status>未完成</Status>");
        closes();
    }
}
