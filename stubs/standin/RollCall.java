// Stand-in for the school system's roll-call contract (campus.rollcall.teacher): roll calls of the teacher's classes and courses, helpers, settings.
package standin;

import static standin.TeacherRecords.list;
import static standin.TeacherRecords.rec;
import static standin.TeacherRecords.records;
import static standin.TeacherRecords.recs;
import static standin.TeacherRecords.text;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A roll call is taken for a target, the request's CourseID (a course of the caller's) or else
 * ClassID, on a Date and Period: it replaces the target students' Attendance records (StudentID,
 * Date, Period, Absence, SchoolYear, Semester) of that period by the absences sent, and is kept as
 * a RollCall record (Target, Date, Period, TeacherID, Time). Helpers (RollCallHelper: Target,
 * StudentID) and the caller's TeacherSetting (TeacherID + one attribute per setting) are records
 * too (GetTeacherSetting answers Response/TeacherSetting). _.GetCCItems is TeacherRecords'.
 */
final class RollCall {
    static final String R = "campus.rollcall.teacher";

    private RollCall() {
    }

    static void register(Dsa dsa) {
        dsa.add(R, "_.GetConfig", c -> {
            List<Element> out = new ArrayList<>(Data.children(records(c), "AbsenceName"));
            out.addAll(Data.children(records(c), "Period"));
            return list(c, out);
        });
        dsa.add(R, "_.GetAllCourse", c -> list(c, Data.children(c.school(), "Courses/Course")));
        dsa.add(R, "_.GetAllClass", c -> TeacherRecords.classes(c, c.response(), TeacherRecords.allClasses(c)));
        dsa.add(R, "_.GetSchedule", TeacherRecords::periods);
        dsa.add(R, "_.GetStudents", RollCall::students);
        dsa.add(R, "_.SuggestRollCall", RollCall::suggest);
        dsa.add(R, "_.SetRollCall", RollCall::setRollCall);
        dsa.add(R, "_.GetAttendanceRate", RollCall::rate);
        dsa.add(R, "_.GetStudent", c -> {
            Element s = TeacherRecords.student(c, c.required("StudentID"));
            Element r = TeacherRecords.students(c, c.response(), List.of(s));
            for (Element a : recs(c, "Attendance", "StudentID", Data.a(s, "ID"))) rec(c, (Element) r.getFirstChild(), a);
            return r;
        });
        dsa.add(R, "_.SetHelper", RollCall::setHelper);
        dsa.add(R, "_.GetClassHelper", c -> {
            List<Element> helpers = new ArrayList<>();
            for (Element h : recs(c, "RollCallHelper", "Target", target(c)))
                helpers.add(Data.find(c.school(), "Students/Student", "ID", Data.a(h, "StudentID")));
            return TeacherRecords.students(c, c.response(), helpers);
        });
        dsa.add(R, "_.GetTeacherSetting", c -> list(c, recs(c, "TeacherSetting", "TeacherID", Data.a(TeacherRecords.me(c), "ID"))));
        dsa.add(R, "_.SetTeacherSetting", c -> {
            Element mine = setting(c);
            int n = 0;
            for (Element e : c.all("*"))
                if (e.getElementsByTagName("*").getLength() == 0 && !e.getNodeName().equals("Request") && !e.getNodeName().equals("TeacherID")) {
                    mine.setAttribute(e.getNodeName(), e.getTextContent().trim());
                    n++;
                }
            return c.effect(n);
        });
    }

    /** The request's target (CourseID, else ClassID) after checking it is the caller's. */
    private static String target(Call c) throws DsaFault {
        TeacherRecords.targetClass(c);
        return c.text("CourseID").isEmpty() ? c.text("ClassID") : c.text("CourseID");
    }

    private static Element setting(Call c) throws DsaFault {
        String me = Data.a(TeacherRecords.me(c), "ID");
        Element s = Data.find(records(c), "TeacherSetting", "TeacherID", me);
        return s != null ? s : c.data.add(records(c), "TeacherSetting", "TeacherID", me);
    }

    /** The student's Attendance record of that date and period, or null. */
    private static Element absence(Call c, Element student, String date, String period) throws DsaFault {
        for (Element a : recs(c, "Attendance", "StudentID", Data.a(student, "ID")))
            if (Data.a(a, "Date").equals(date) && Data.a(a, "Period").equals(period)) return a;
        return null;
    }

    private static Element rollCall(Call c, String target, String date, String period) throws DsaFault {
        for (Element e : recs(c, "RollCall", "Target", target))
            if (Data.a(e, "Date").equals(date) && Data.a(e, "Period").equals(period)) return e;
        return null;
    }

    /** Request target, Date, Period: Response RollCallTime ("" when not taken) and Student (fields, Absence) per target student. */
    private static Element students(Call c) throws DsaFault {
        String target = target(c), date = c.required("Date"), period = c.required("Period");
        Element r = c.response();
        c.add(r, "RollCallTime", Data.a(rollCall(c, target, date, period), "Time"));
        for (Element s : TeacherRecords.target(c))
            c.add((Element) TeacherRecords.students(c, r, List.of(s)).getLastChild(), "Absence", Data.a(absence(c, s, date, period), "Absence"));
        return r;
    }

    /** Request target, Date, Period: Response/Student (ID, Absence) per target student absent at the latest earlier period that day. */
    private static Element suggest(Call c) throws DsaFault {
        target(c);
        String date = c.required("Date");
        int period = Integer.parseInt(c.required("Period"));
        Element r = c.response();
        for (Element s : TeacherRecords.target(c)) {
            Element latest = null;
            for (Element a : recs(c, "Attendance", "StudentID", Data.a(s, "ID"))) {
                int p = Integer.parseInt(Data.a(a, "Period"));
                if (Data.a(a, "Date").equals(date) && p < period && (latest == null || p > Integer.parseInt(Data.a(latest, "Period"))))
                    latest = a;
            }
            if (latest == null) continue;
            Element e = c.add(r, "Student", null);
            c.add(e, "ID", Data.a(s, "ID"));
            c.add(e, "Absence", Data.a(latest, "Absence"));
        }
        return r;
    }

    /** Request target, Date, Period, Student (StudentID, Absence) per absent student. Response EffectRows = students absent. */
    private static Element setRollCall(Call c) throws DsaFault {
        String target = target(c), date = c.required("Date"), period = c.required("Period");
        List<Element> students = TeacherRecords.target(c);
        List<String> ids = new ArrayList<>();
        for (Element s : students) ids.add(Data.a(s, "ID"));
        for (Element sent : c.all("Student"))
            if (!ids.contains(text(sent, "StudentID"))) throw DsaFault.service("Student " + text(sent, "StudentID") + " is not in this roll call");
        for (Element s : students) {
            Element old = absence(c, s, date, period);
            if (old != null) old.getParentNode().removeChild(old);
        }
        int n = 0;
        for (Element sent : c.all("Student")) {
            if (text(sent, "Absence").isEmpty()) continue;
            c.data.add(records(c), "Attendance", "StudentID", text(sent, "StudentID"), "Date", date, "Period", period,
                    "Absence", text(sent, "Absence"), "SchoolYear", Data.a(c.school(), "SchoolYear"), "Semester", Data.a(c.school(), "Semester"));
            n++;
        }
        Element call = rollCall(c, target, date, period);
        if (call == null) call = c.data.add(records(c), "RollCall", "Target", target, "Date", date, "Period", period);
        call.setAttribute("TeacherID", Data.a(TeacherRecords.me(c), "ID"));
        call.setAttribute("Time", TeacherRecords.now());
        return c.effect(n);
    }

    /** Request target: Response/Student (fields, Periods rolled, Absences in them, Rate % present; "" when none rolled). */
    private static Element rate(Call c) throws DsaFault {
        List<Element> calls = recs(c, "RollCall", "Target", target(c));
        Element r = c.response();
        for (Element s : TeacherRecords.target(c)) {
            int absent = 0;
            for (Element call : calls)
                if (!Data.a(absence(c, s, Data.a(call, "Date"), Data.a(call, "Period")), "Absence").isEmpty()) absent++;
            Element e = (Element) TeacherRecords.students(c, r, List.of(s)).getLastChild();
            c.add(e, "Periods", String.valueOf(calls.size()));
            c.add(e, "Absences", String.valueOf(absent));
            c.add(e, "Rate", calls.isEmpty() ? "" : String.valueOf(Math.round(100.0 * (calls.size() - absent) / calls.size())));
        }
        return r;
    }

    /** Request target, Student (StudentID) per helper: the target's helpers become those students. Response EffectRows. */
    private static Element setHelper(Call c) throws DsaFault {
        String target = target(c);
        List<String> ids = new ArrayList<>();
        for (Element s : TeacherRecords.target(c)) ids.add(Data.a(s, "ID"));
        for (Element sent : c.all("Student"))
            if (!ids.contains(text(sent, "StudentID"))) throw DsaFault.service("Student " + text(sent, "StudentID") + " is not in this class");
        for (Element h : recs(c, "RollCallHelper", "Target", target)) h.getParentNode().removeChild(h);
        for (Element sent : c.all("Student"))
            c.data.add(records(c), "RollCallHelper", "Target", target, "StudentID", text(sent, "StudentID"));
        return c.effect(c.all("Student").size());
    }
}
