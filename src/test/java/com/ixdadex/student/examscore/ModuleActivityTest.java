/*
 * Tests the student exam-score bridge in two ways. The first runs end to end against the SH
 * school's config, semester, rule, scores and chart data. The second points the current user's app
 * at a school that cannot be reached, then calls the native getScore directly. Its callback must
 * receive a non-null first argument.
 */
package com.ixdadex.student.examscore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.off;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.ixdadex.ParentStudentBridgeTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.RoleManager;

public class ModuleActivityTest extends ParentStudentBridgeTest {
    public ModuleActivityTest() {
        super(ModuleActivity.class);
    }

    @Test
    public void showsMyScoresByTheSchoolsCoreSystem() throws Exception {
        openAsStudent();
        has(call("getModuleConfig"), "<Key>com.ixdadex.student.examscore</Key>", "<ShowRank>true</ShowRank>");
        has(call("getCurrentSemester"), "<SchoolYear>107</SchoolYear><Semester>2</Semester>");
        has(call("getCalcRule"), "<Name>高中成績計算規則</Name>");
        // Another student ID, 42002, must not appear in the signed-in student's own score reply.
        assertFalse(has(call("getScore"), "<StudentID>42001</StudentID>", "<Score>84</Score>", "<CoreSystem>高中日校</CoreSystem>").contains("42002"));
        // No StudentID is sent in this request; Count 2 with Highest 91 and Lowest 84 gives
        // Average (91 + 84) / 2 = 87.5.
        has(call("getChartData", "<Request><Condition><Exam>第一次期中考</Exam></Condition></Request>"),
                "<ClassName>101</ClassName>", "<Subject>英文</Subject><Count>2</Count><Average>87.5</Average><Highest>91</Highest><Lowest>84</Lowest>");
        closes();
    }

    /** The school's server cannot be reached (the name service knows no such school): the score call answers JS with an error. */
    @Test
    public void aScoreCallThatFailsAnswersWithAnError() throws Exception {
        openAsStudent();
        // Replaces the current user's app with one whose DSNS cannot be reached but whose
        // CoreSystem is kept, and does so before the activity below is built.
        RoleManager.getsInstance(context).getCurrentUser().getApp()
                .setElement(XmlHelper.parseXml("<App><DSNS>closed.example</DSNS><CoreSystem>高中日校</CoreSystem></App>"));
        ReactRootView root = (ReactRootView) ((ViewGroup) Robolectric.buildActivity(ModuleActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // A one-slot array lets the lambda keep the callback's first argument, the slot the bridge
        // uses for an error.
        Object[] error = new Object[1];
        off(() -> {
            root.callNativeMethod("RNStudentExamScore", "getScore", (Callback) a -> error[0] = a[0]);
            return null;
        });
        assertNotNull(error[0]);
    }
}
