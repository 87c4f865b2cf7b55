/*
 * Checks the parent homework bridge with a session cookie stored before the module opens. The
 * chosen child's token carries that child's ID and name, and getCookie returns the session value.
 * The event status list switches along with the child.
 */
package com.ixdadex.parent.homeworktrack;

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
    public void showsTheChosenChildsHomework() throws Exception {
        // Two cookies are stored for the host; getCookie must return only the session cookie's
        // value, s=1, without its name, the other cookie or the Path attribute.
        new ForwardingCookieHandler(null).put(URI.create("http://1know.net"), Map.of("Set-Cookie", List.of("lang=zh", "_1know_session=s=1; Path=/")));
        openAsChild(JH, "31001");
        JSONObject token = new JSONObject(call("getAccessToken"));
        assertEquals("31001", token.getString("studentID"));
        assertEquals("林佳穎", token.getString("name"));
        assertEquals("s=1", call("getCookie"));
        has(call("getEventStatus"), "<Title>第三課 習作</Title>", "<Status>已完成</Status>");
        openAsChild(SH, "42001");
        assertFalse(has(call("getEventStatus"), "<Title>Unit 3 閱讀心得</Title>", "<Status>未完成</Status>").contains("第三課"));
        closes();
    }
}
