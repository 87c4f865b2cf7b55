/*
 * Opens the PTS push-notice module from the teacher grid and checks that its root's first child
 * shows the module name. It then uses RNDSA as the screen's JS would: push a notice to 31002, read
 * that notice's status back by the returned ID, and finish the activity through RNDSA.close.
 */
package com.ixdadex.teacher.pushnotice_pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.ixdadex.teacher.TeacherModuleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest extends TeacherModuleTestBase {
    /**
     * Passed to each callService call as the argument between the school's DSNS and the service
     * name.
     */
    private static final String T = "1campus.mobile.v2.teacher";

    /** The PTS screen has no bridge of its own: its JS reaches the school and closes the module through RNDSAPackage's RNDSA. */
    @Test
    public void jsPushesANoticeAndClosesTheModuleThroughRNDSA() throws Exception {
        ModuleActivity activity = (ModuleActivity) open("com.ixdadex.teacher.noticepts");
        // The root's first child is a TextView whose text must be RNTeacherPushNoticePTS.
        assertEquals("RNTeacherPushNoticePTS", ((TextView) root.getChildAt(0)).getText().toString());
        String id = texts(body("RNDSA", "callService", JH, T, "notice.PushNotice",
                "<Request><Title>段考提醒</Title><Student><StudentID>31002</StudentID></Student></Request>"), "Response/NoticeID");
        assertEquals("31002", texts(body("RNDSA", "callService", JH, T, "notice.GetReadStatus",
                "<Request><NoticeID>" + id + "</NoticeID></Request>"), "Response/Student/ID"));

        root.callNativeMethod("RNDSA", "close", (Callback) args -> { });

        assertTrue(activity.isFinishing());
    }
}
