/*
 * Opens teacher and decision-maker modules through open, which makes the JH teacher current,
 * asserts the key is in that teacher's grid and builds the module's activity. Each module's bridge
 * is then driven with call, body and texts. Write tests create an item, event or notice, read it
 * back and, where the bridge allows, remove it, after which the read shows only the seeded entry.
 * Expected strings follow from texts joining element texts with commas, so a missing value becomes
 * an empty slot.
 */
package com.ixdadex.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.ForwardingCookieHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.net.URI;
import java.util.Collections;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

/** Each teacher / decision-maker module opened from the JH teacher's grid, its bridge used as its screen does. */
@RunWith(RobolectricTestRunner.class)
public class TeacherModulesTest extends TeacherModuleTestBase {
    /**
     * Request naming the seeded course JH-801-CHI, reused by the calls below that list items,
     * events, students or attendance rates for that course.
     */
    private static final String CHINESE = "<Request><CourseID>JH-801-CHI</CourseID></Request>";

    @Test
    public void assessmentItemIsSetValuedAndRemoved() throws Exception {
        open("com.ixdadex.teacher.assessment");
        String m = "RNTeacherAssessment";
        Element cc = body(m, "getCCItems");
        // Class 801 and course JH-801-CHI are joined into one string so a single comparison checks
        // both.
        assertEquals("801 JH-801-CHI", texts(cc, "Response/Class/ID") + " " + texts(cc, "Response/Course/ID"));
        // setItem replies with the new item's ID, which each later call in this test uses to
        // address that item.
        String id = texts(body(m, "setItem", "<Request><Item><CourseID>JH-801-CHI</CourseID><Name>小考二</Name><Weight>1</Weight></Item></Request>"), "Response/ItemID");
        body(m, "setItemValue", "<Request><ItemID>" + id + "</ItemID><Student><StudentID>31002</StudentID><Value>85</Value></Student></Request>");
        assertEquals("作文一,小考二", texts(body(m, "getItems", CHINESE), "Response/AssessmentItem/Name"));
        Element values = body(m, "getItemValue", "<Request><ItemID>" + id + "</ItemID></Request>");
        // Students come back as 31002 then 31001; only 31002 was given a value, so the values read
        // 85 followed by an empty slot: "85,".
        assertEquals("31002,31001 85,", texts(values, "Response/Student/ID") + " " + texts(values, "Response/Student/Value"));
        body(m, "removeItem", "<Request><ItemID>" + id + "</ItemID></Request>");
        // After removal only the seeded item remains.
        assertEquals("作文一", texts(body(m, "getItems", CHINESE), "Response/AssessmentItem/Name"));
    }

    @Test
    public void classroomGivesATokenForTheSchool() throws Exception {
        assertToken("com.ixdadex.teacher.classroom", "RNTeacherClassroom");
    }

    @Test
    public void classroomBroadcastGivesATokenForTheSchool() throws Exception {
        assertToken("com.ixdadex.teacher.classroom.broadcast", "RNTeacherClassroomBroadcast");
    }

    @Test
    public void classroomSettingGivesATokenForTheSchool() throws Exception {
        assertToken("com.ixdadex.dominator.classroom.setting", "RNDominatorClassroomSetting");
    }

    @Test
    public void cloudboxSettingGivesATokenForTheSchool() throws Exception {
        assertToken("com.ixdadex.dominator.cloudbox.setting", "RNDominatorCloudboxSetting");
    }

    @Test
    public void cloudboxListsClassStudentsAndReadsTheSessionCookie() throws Exception {
        open("com.ixdadex.teacher.cloudbox");
        assertEquals("31002,31001", texts(body("RNTeacherCloudbox", "getStudents", "<Request><ClassID>801</ClassID></Request>"), "Response/Student/ID"));
        // The session cookie is stored only once the module is open; getCookie must return just
        // its value, s=1, without the name or the Path attribute.
        new ForwardingCookieHandler(new ReactApplicationContext(context))
                .put(new URI("http://1know.net"), Collections.singletonMap("Set-Cookie", Collections.singletonList("_1know_session=s=1; Path=/")));
        assertEquals("s=1", call("RNTeacherCloudbox", "getCookie"));
    }

    @Test
    public void eReportListsTheStudentsReports() throws Exception {
        open("com.ixdadex.teacher.ereport");
        assertEquals("31001", texts(body("RNTeacherEReport", "getReportList"), "Response/EReport/StudentID"));
    }

    @Test
    public void homeworkEventIsSetStatusedAndRemoved() throws Exception {
        open("com.ixdadex.teacher.homeworktrack");
        String m = "RNTeacherHomeworkTrack";
        // setEvent replies with the new event's ID, used below to set its status and to remove it.
        String id = texts(body(m, "setEvent", "<Request><CourseID>JH-801-CHI</CourseID><Title>閱讀心得</Title><DueDate>2019-05-10</DueDate></Request>"), "Response/EventID");
        assertEquals("第三課 習作,閱讀心得", texts(body(m, "getEvents", CHINESE), "Response/HomeworkEvent/Title"));
        body(m, "setEventStatus", "<Request><EventID>" + id + "</EventID><Student><StudentID>31001</StudentID><Status>已完成</Status></Student></Request>");
        // Status comes back for two students; the first has none, so texts yields an empty slot
        // before 31001's 已完成.
        assertEquals(",已完成", texts(body(m, "getEventStatus", "<Request><EventID>" + id + "</EventID></Request>"), "Response/Student/Status"));
        body(m, "removeEvent", "<Request><EventID>" + id + "</EventID></Request>");
        assertEquals("第三課 習作", texts(body(m, "getEvents", CHINESE), "Response/HomeworkEvent/Title"));
    }

    @Test
    public void pushedNoticeIsInTheReadHistory() throws Exception {
        open("com.ixdadex.teacher.notice");
        String m = "RNTeacherPushNotice";
        // getMyStudent sends parseXml("") = null: an empty Body.
        assertEquals("31002,31001", texts(body(m, "getMyStudent"), "Response/Student/ID"));
        // The notice goes to 31001 only, and sendMessage replies with its new NoticeID.
        String id = texts(body(m, "sendMessage", "<Request><Title>校外教學</Title><Content>5/20 出發</Content><Student><StudentID>31001</StudentID></Student></Request>"), "Response/NoticeID");
        Element history = body(m, "getReadHistory", "<Request/>");
        // Read history lists the new notice first, then the seeded N-JH-0004.
        assertEquals(id + ",N-JH-0004", texts(history, "Response/Notice/NoticeID"));
        // Only the first notice's counts are compared: split(",")[0] takes the new notice's Total,
        // 1, and Read, 0, giving "1,0" for one recipient who has not read it.
        assertEquals("1,0", texts(history, "Response/Notice/Total").split(",")[0] + "," + texts(history, "Response/Notice/Read").split(",")[0]);
        assertEquals("校外教學", texts(body(m, "getNotice", "<Request><NoticeID>" + id + "</NoticeID></Request>"), "Response/Notice/Title"));
        Element status = body(m, "getReadStatus", "<Request><NoticeID>" + id + "</NoticeID></Request>");
        // An empty ReadTime counts as unread, so the single recipient reads as "31001 unread".
        assertEquals("31001 unread", texts(status, "Response/Student/ID") + " " + (texts(status, "Response/Student/ReadTime").isEmpty() ? "unread" : "read"));
    }

    @Test
    public void queryInfoReachesTheWholeSchool() throws Exception {
        open("com.ixdadex.dominator.query");
        String m = "RNDominatorQueryInfo";
        assertEquals("107", texts(body(m, "getCurrentSemester"), "Response/SchoolYear"));
        assertEquals("801", texts(body(m, "getClasses"), "Response/Class/ID"));
        assertEquals("31002,31001", texts(body(m, "getClassStudents", "<Request><ClassID>801</ClassID></Request>"), "Response/Student/ID"));
        assertEquals("遲到", texts(body(m, "getAttendances", "<Request><StudentID>31001</StudentID></Request>"), "Response/Attendance/Absence"));
        Element score = body(m, "getExamScore", "<Request><StudentID>31001</StudentID></Request>");
        // CoreSystem is read from a direct child of the Body, not from under Response, and must be
        // the JH school's value.
        assertEquals("88 國中新竹", texts(score, "Response/ExamScore/Score") + " " + texts(score, "CoreSystem"));
    }

    @Test
    public void queryInfoIsRefusedToATeacherWhoIsNoDecisionMakerThere() throws Exception {
        // open cannot be used here, since it always makes the JH teacher current; this makes the
        // SH teacher current instead.
        teacherAt(SH, "高中日校");
        // Not in its grid (IsDominator false there), but opened all the same: the school refuses it.
        root = root(Robolectric.buildActivity(com.ixdadex.teacher.queryinfo.ModuleActivity.class).setup().get());
        // call is used rather than body, because body asserts there is no Fault; call still needs
        // the callback's error slot to be null, so the refusal arrives as a normal reply holding a
        // Fault.
        Element fault = XmlUtil.selectElement(XmlHelper.parseXml(call("RNDominatorQueryInfo", "getClasses")), "Fault");
        assertEquals("User doesn't exist", XmlUtil.getElementText(fault, "Message"));
    }

    @Test
    public void rollCallIsSetAndReadBack() throws Exception {
        open("com.ixdadex.teacher.rollcall");
        // period names one lesson by course, date and period 2, and is embedded in both
        // getStudents requests and in setRollCall so that all of them address the same roll call.
        String m = "RNTeacherRollCall", period = "<CourseID>JH-801-CHI</CourseID><Date>2019-05-01</Date><Period>2</Period>";
        assertEquals("事假,病假,曠課,遲到", texts(body(m, "getConfig"), "Response/AbsenceName/Name"));
        assertEquals("JH-801-CHI", texts(body(m, "GetSchedule", "<Request><Date>2019-05-01</Date></Request>"), "Response/Period/CourseID"));
        // Before any roll call is set, RollCallTime is empty.
        assertEquals("", texts(body(m, "getStudents", "<Request>" + period + "</Request>"), "Response/RollCallTime"));
        body(m, "setRollCall", "<Request>" + period + "<Student><StudentID>31002</StudentID><Absence>曠課</Absence></Student></Request>");
        Element read = body(m, "getStudents", "<Request>" + period + "</Request>");
        // Only 31002 was marked, so 31001's Absence is an empty slot: 曠課 followed by nothing.
        assertEquals("31002,31001 曠課,", texts(read, "Response/Student/ID") + " " + texts(read, "Response/Student/Absence"));
        assertFalse(texts(read, "Response/RollCallTime").isEmpty());
        assertEquals("50,50", texts(body(m, "GetAttendanceRate", CHINESE), "Response/Student/Rate"));
        body(m, "SetHelper", "<Request><ClassID>801</ClassID><Student><StudentID>31001</StudentID></Student></Request>");
        assertEquals("31001", texts(body(m, "getClassHelper", "<Request><ClassID>801</ClassID></Request>"), "Response/Student/ID"));
        body(m, "SetTeacherSetting", "<Request><Setting><Notify>true</Notify></Setting></Request>");
        // The setting written just above is read back as the text "true".
        assertEquals("true", texts(body(m, "GetTeacherSetting", "<Request/>"), "Response/TeacherSetting/Notify"));
    }

    @Test
    public void studentInfoIsReadAndItsPhoneChanged() throws Exception {
        open("com.ixdadex.teacher.myclass");
        String m = "RNTeacherStudentInfo", j1002 = "<Request><StudentID>31002</StudentID></Request>";
        assertEquals("801", texts(body(m, "getClasses"), "Response/Class/Name"));
        assertEquals("31002,31001", texts(body(m, "getCourseStudents", CHINESE), "Response/Student/ID"));
        body(m, "setPhoneInfo", "<Request><StudentID>31002</StudentID><StudentPhone>886933999999</StudentPhone></Request>");
        // The phone written by setPhoneInfo must be what getStudentInfo returns for 31002
        // afterwards.
        assertEquals("886933999999", texts(body(m, "getStudentInfo", j1002), "Response/Student/StudentPhone"));
        assertEquals("76", texts(body(m, "getExamScore", j1002), "Response/ExamScore/Score"));
        assertEquals("76,88", texts(body(m, "getExamScoreChartData", j1002), "Response/ExamScore/Score"));
        assertEquals("國中新竹", texts(body(m, "getSemesterScore", j1002), "CoreSystem"));
    }

    @Test
    public void switchCoursesMarksTheTeachingDays() throws Exception {
        open("com.ixdadex.teacher.switchcourses");
        String m = "RNTeacherSwitchCourses";
        // getCourseDateMarker sends parseXml("") = null: an empty Body.
        assertTrue(texts(body(m, "getCourseDateMarker"), "Response/Date").contains("2019-04-29,2019-05-01"));
        assertEquals("1", texts(body(m, "getCoursePeriodByDate", "<Request><Date>2019-04-29</Date></Request>"), "Response/Period/Period"));
    }

    @Test
    public void liveAbcClosesItself() throws Exception {
        Activity activity = open("com.ixdadex.teacher.liveabc");
        // Called directly rather than through call: the callback's arguments are ignored, and the
        // result is checked on the activity, which close must leave finishing.
        root.callNativeMethod("RNTeacherLiveABC", "close", (Callback) args -> { });
        assertTrue(activity.isFinishing());
    }

    /**
     * Shared by the four token tests. It opens the module, fetches getAccessToken through call,
     * and checks that the token is non-empty. dsns and name are joined into one string and must be
     * the JH school and its teacher.
     */
    private void assertToken(String key, String module) throws Exception {
        open(key);
        JSONObject json = new JSONObject(call(module, "getAccessToken"));
        assertFalse(json.getString("accessToken").isEmpty());
        assertEquals(JH + " 張雅婷", json.getString("dsns") + " " + json.getString("name"));
    }
}
