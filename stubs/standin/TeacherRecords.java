// Stand-in for the school system's teacher and decision-maker contracts (1campus.mobile.v2.teacher, 1campus.mobile.v2.dominator).
package standin;

import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Answers from the called school for the calling teacher: the school's SchoolYear, Semester,
 * SemesterBegin/End; Courses/Course (ID, Name, Subject, ClassName, TeacherID; Period children:
 * Weekday 1-7, Period); the Teacher's Classes (homeroom class names, comma separated); Students
 * (by ClassName); and records, flat in the school's Records: AbsenceName, Period, Attendance,
 * Discipline, ExamScore, ScoreCalcRule (Classes), SemesterScore, EReport, AssessmentItem +
 * AssessmentValue, HomeworkEvent + HomeworkStatus, Notice (Target children; reads in NoticeReads).
 * A record reads back as an element of its name with one child per attribute. Requests name
 * StudentID, ClassID (a class name), CourseID, ItemID, EventID, NoticeID, Date (yyyy-MM-dd);
 * per-student lists are Student elements (StudentID + fields). The teacher contract reaches the
 * caller's classes (homeroom + classes of the courses taught), own courses and their students; the
 * decision-maker contract the whole school (the gateway admits only decision makers to it).
 */
final class TeacherRecords {
    static final String T = Mobile.T2, D = "1campus.mobile.v2.dominator";
    private static final String[] BOTH = {T, D};
    private static final String[] STUDENT = {"ID", "Name", "Gender", "ClassName", "SeatNo", "StudentNumber"};
    private static final String[] CONTACT = {"ContactName", "ContactPhone"}, PHONE = {"StudentPhone"},
            PARENT = {"CustodianName", "CustodianPhone", "FatherName", "FatherPhone", "MotherName", "MotherPhone"};

    private TeacherRecords() {
    }

    static void register(Dsa dsa) {
        // ---- classes, courses, students
        dsa.add(new String[]{T, D, Mobile.P2, Mobile.S2}, "_.GetCurrentSemester", c -> c.fields(c.response(), c.school(), "SchoolYear", "Semester"));
        dsa.add(new String[]{T, RollCall.R}, "_.GetCCItems", TeacherRecords::ccItems);
        dsa.add(T, "_.GetMyClasses", c -> classes(c, c.response(), myClasses(c)));
        dsa.add(D, "_.GetAllClasses", c -> classes(c, c.response(), allClasses(c)));
        dsa.add(T, "_.GetMyCourses", c -> list(c, myCourses(c)));
        dsa.add(BOTH, "_.GetClassStudents", c -> students(c, c.response(), target(c)));
        dsa.add(T, "_.GetCourseStudents", c -> students(c, c.response(), target(c)));
        dsa.add(T, "classroom.GetStudents", c -> students(c, c.response(), target(c)));
        dsa.add(T, "notice.GetMyStudents", c -> students(c, c.response(), myStudents(c)));
        dsa.add(T, "studentInfo.GetStudentInfo", TeacherRecords::studentInfo);
        dsa.add(D, "_.GetStudentInfo", TeacherRecords::studentInfo);
        dsa.add(T, "studentInfo.SetContactInfo", c -> setInfo(c, CONTACT));
        dsa.add(T, "studentInfo.SetParentInfo", c -> setInfo(c, PARENT));
        dsa.add(T, "studentInfo.SetPhoneInfo", c -> setInfo(c, PHONE));
        // ---- a student's records
        dsa.add(BOTH, "discipline.GetStudentDiscipline", c -> studentRecords(c, "Discipline"));
        dsa.add(new String[]{T, D, Mobile.P2, Mobile.S2}, "attendance.GetAbsenceNames", c -> list(c, Data.children(records(c), "AbsenceName")));
        dsa.add(BOTH, "attendance.GetStudentAttendance", c -> studentRecords(c, "Attendance"));
        dsa.add(BOTH, "semesterScore.GetStudentSemesterScore", c -> studentRecords(c, "SemesterScore"));
        dsa.add(BOTH, "examScore.GetScoreCalcRule", TeacherRecords::calcRule);
        for (String v : new String[]{"JH", "SH"}) {
            dsa.add(BOTH, "examScore.GetExamScore" + v, c -> studentRecords(c, "ExamScore"));
            dsa.add(BOTH, "examScore.GetClassExamScore" + v, TeacherRecords::classExamScore);
        }
        dsa.add(T, "eReport.GetReportList", c -> {
            Element r = c.response();
            for (Element s : myStudents(c)) for (Element e : recs(c, "EReport", "StudentID", Data.a(s, "ID"))) rec(c, r, e);
            return r;
        });
        // ---- assessment items and homework events of the teacher's courses, with a value per student
        dsa.add(T, "assessment.GetItems", c -> list(c, recs(c, "AssessmentItem", "CourseID", Data.a(course(c, c.required("CourseID")), "ID"))));
        dsa.add(T, "assessment.SetItem", c -> save(c, "AssessmentItem", "ItemID", "Name", "Weight", "Date"));
        dsa.add(T, "assessment.RemoveItem", c -> remove(c, "AssessmentItem", "ItemID", "AssessmentValue"));
        dsa.add(T, "assessment.GetItemValue", c -> values(c, "AssessmentItem", "ItemID", "AssessmentValue", "Value"));
        dsa.add(T, "assessment.SetItemValue", c -> setValues(c, "AssessmentItem", "ItemID", "AssessmentValue", "Value"));
        dsa.add(T, "homeworkTrack.GetEvents", c -> list(c, recs(c, "HomeworkEvent", "CourseID", Data.a(course(c, c.required("CourseID")), "ID"))));
        dsa.add(T, "homeworkTrack.SetEvent", c -> save(c, "HomeworkEvent", "EventID", "Title", "Content", "DueDate"));
        dsa.add(T, "homeworkTrack.RemoveEvent", c -> remove(c, "HomeworkEvent", "EventID", "HomeworkStatus"));
        dsa.add(T, "homeworkTrack.GetEventStatus", c -> values(c, "HomeworkEvent", "EventID", "HomeworkStatus", "Status"));
        dsa.add(T, "homeworkTrack.SetEventStatus", c -> setValues(c, "HomeworkEvent", "EventID", "HomeworkStatus", "Status"));
        // ---- notices
        dsa.add(T, "notice.PushNotice", TeacherRecords::pushNotice);
        dsa.add(T, "notice.GetNotice", TeacherRecords::getNotice);
        dsa.add(T, "notice.GetReadStatus", TeacherRecords::readStatus);
        dsa.add(T, "notice.GetReadHistory", TeacherRecords::readHistory);
        // ---- the teacher's periods
        dsa.add(T, "switchCourses.GetCourseDateMarker", TeacherRecords::dateMarkers);
        dsa.add(T, "switchCourses.GetCoursePeriodByDate", TeacherRecords::periods);
    }

    // ---- who the caller may reach ---------------------------------------------------------------

    static Element records(Call c) throws DsaFault {
        return c.data.section(c.school(), "Records");
    }

    static List<Element> recs(Call c, String kind, String attr, String value) throws DsaFault {
        return Data.where(records(c), kind, attr, value);
    }

    static Element me(Call c) throws DsaFault {
        return Data.teacher(c.school(), c.uuid());
    }

    static List<Element> myCourses(Call c) throws DsaFault {
        return Data.where(c.school(), "Courses/Course", "TeacherID", Data.a(me(c), "ID"));
    }

    static Set<String> allClasses(Call c) throws DsaFault {
        Set<String> out = new LinkedHashSet<>();
        for (Element s : Data.children(c.school(), "Students/Student")) out.add(Data.a(s, "ClassName"));
        return out;
    }

    /** Class names the caller reaches (every class of the school on the decision-maker contract). */
    static Set<String> myClasses(Call c) throws DsaFault {
        if (c.contract.equals(D)) return allClasses(c);
        Set<String> out = new LinkedHashSet<>();
        for (String n : Data.a(me(c), "Classes").split(",")) if (!n.trim().isEmpty()) out.add(n.trim());
        for (Element e : myCourses(c)) out.add(Data.a(e, "ClassName"));
        return out;
    }

    static List<Element> classStudents(Call c, String className) throws DsaFault {
        List<Element> out = Data.where(c.school(), "Students/Student", "ClassName", className);
        out.sort(Comparator.comparingInt(s -> Integer.parseInt("0" + Data.a(s, "SeatNo"))));
        return out;
    }

    static List<Element> myStudents(Call c) throws DsaFault {
        List<Element> out = new ArrayList<>();
        for (String n : myClasses(c)) out.addAll(classStudents(c, n));
        return out;
    }

    /** A course the caller teaches (any course on the decision-maker contract). */
    static Element course(Call c, String id) throws DsaFault {
        Element e = Data.find(c.school(), "Courses/Course", "ID", id);
        if (e == null || !(c.contract.equals(D) || Data.a(e, "TeacherID").equals(Data.a(me(c), "ID"))))
            throw DsaFault.service("Course " + id + " is not one of yours");
        return e;
    }

    /** The request's course (CourseID) or else class (ClassID) as its class name; a fault when not the caller's. */
    static String targetClass(Call c) throws DsaFault {
        String course = c.text("CourseID");
        if (!course.isEmpty()) return Data.a(course(c, course), "ClassName");
        String name = c.required("ClassID");
        if (!myClasses(c).contains(name)) throw DsaFault.service("Class " + name + " is not one of yours");
        return name;
    }

    static List<Element> target(Call c) throws DsaFault {
        return classStudents(c, targetClass(c));
    }

    /** A student the caller reaches. */
    static Element student(Call c, String id) throws DsaFault {
        for (Element s : myStudents(c)) if (Data.a(s, "ID").equals(id)) return s;
        throw DsaFault.service("Student " + id + " is not one of yours");
    }

    // ---- replies --------------------------------------------------------------------------------

    /** Appends the record as an element of its name with one child per attribute. */
    static Element rec(Call c, Element parent, Element src) {
        return c.fields(c.add(parent, src.getNodeName(), null), src);
    }

    static Element list(Call c, List<Element> src) {
        Element r = c.response();
        for (Element e : src) rec(c, r, e);
        return r;
    }

    static Element students(Call c, Element r, List<Element> students) {
        for (Element s : students) c.fields(c.add(r, "Student", null), s, STUDENT);
        return r;
    }

    static String text(Element parent, String name) {
        List<Element> l = Data.children(parent, name);
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Response: Class (ID, Name) per homeroom class, Course (ID, Name, Subject, ClassName) per course taught. */
    private static Element ccItems(Call c) throws DsaFault {
        Element r = c.response();
        for (String n : Data.a(me(c), "Classes").split(",")) {
            if (n.trim().isEmpty()) continue;
            Element e = c.add(r, "Class", null);
            c.add(e, "ID", n.trim());
            c.add(e, "Name", n.trim());
        }
        for (Element e : myCourses(c)) c.fields(c.add(r, "Course", null), e, "ID", "Name", "Subject", "ClassName");
        return r;
    }

    /** Response/Class (ID, Name, TeacherName: the homeroom teacher) per class named. */
    static Element classes(Call c, Element r, Set<String> names) throws DsaFault {
        for (String n : names) {
            Element e = c.add(r, "Class", null);
            c.add(e, "ID", n);
            c.add(e, "Name", n);
            String tutor = "";
            for (Element t : Data.children(c.school(), "Teachers/Teacher"))
                if (Arrays.asList(Data.a(t, "Classes").split(",")).contains(n)) tutor = Data.a(t, "Name");
            c.add(e, "TeacherName", tutor);
        }
        return r;
    }

    /** Request StudentID [, SchoolYear, Semester]: Response with the student's records of that kind. */
    private static Element studentRecords(Call c, String kind) throws DsaFault {
        String id = Data.a(student(c, c.required("StudentID")), "ID");
        List<Element> out = new ArrayList<>();
        for (Element e : recs(c, kind, "StudentID", id))
            if (matches(c, e, "SchoolYear") && matches(c, e, "Semester")) out.add(e);
        return list(c, out);
    }

    private static boolean matches(Call c, Element e, String field) {
        String v = c.text(field);
        return v.isEmpty() || v.equals(Data.a(e, field));
    }

    /** Request StudentID (else ClassID / CourseID) [, SchoolYear, Semester, Exam]: Response/ExamScore of every student of that class (the chart). */
    private static Element classExamScore(Call c) throws DsaFault {
        String cls = c.text("StudentID").isEmpty() ? targetClass(c) : Data.a(student(c, c.text("StudentID")), "ClassName");
        List<Element> out = new ArrayList<>();
        for (Element s : classStudents(c, cls))
            for (Element e : recs(c, "ExamScore", "StudentID", Data.a(s, "ID")))
                if (matches(c, e, "SchoolYear") && matches(c, e, "Semester") && matches(c, e, "Exam")) out.add(e);
        return list(c, out);
    }

    /** Request StudentID: Response/ScoreCalcRule of the student's class. */
    private static Element calcRule(Call c) throws DsaFault {
        return calcRules(c, Data.a(student(c, c.required("StudentID")), "ClassName"));
    }

    /** Response/ScoreCalcRule per rule of the class (a rule names its classes in Classes, comma separated). */
    static Element calcRules(Call c, String className) throws DsaFault {
        List<Element> out = new ArrayList<>();
        for (Element e : Data.children(records(c), "ScoreCalcRule"))
            if (Arrays.asList(Data.a(e, "Classes").split(",")).contains(className)) out.add(e);
        return list(c, out);
    }

    /** Request StudentID: Response/Student with the base, contact, parent and phone fields. */
    private static Element studentInfo(Call c) throws DsaFault {
        Element s = student(c, c.required("StudentID"));
        Element r = c.response();
        Element e = c.fields(c.add(r, "Student", null), s, STUDENT);
        c.fields(c.fields(c.fields(e, s, CONTACT), s, PARENT), s, PHONE);
        return r;
    }

    /** Request StudentID and any of the fields: each field sent is stored on the student. Response EffectRows. */
    private static Element setInfo(Call c, String[] fields) throws DsaFault {
        Element s = student(c, c.required("StudentID"));
        int n = 0;
        for (String f : fields)
            if (!c.all(f).isEmpty()) {
                s.setAttribute(f, c.text(f));
                n = 1;
            }
        return c.effect(n);
    }

    // ---- items of a course with a value per student (assessment, homework) ----------------------

    /** The record of that kind whose key is the request's key, in a course of the caller's. */
    private static Element item(Call c, String kind, String key) throws DsaFault {
        Element e = Data.find(records(c), kind, key, c.required(key));
        if (e == null) throw DsaFault.service(key + " " + c.text(key) + " not found");
        course(c, Data.a(e, "CourseID"));
        return e;
    }

    /** Blank key: a new record for the request's CourseID; else the existing one. Sets the fields sent. Response/{key}. */
    private static Element save(Call c, String kind, String key, String... fields) throws DsaFault {
        Element e = c.text(key).isEmpty()
                ? c.data.add(records(c), kind, key, UUID.randomUUID().toString(), "CourseID", Data.a(course(c, c.required("CourseID")), "ID"))
                : item(c, kind, key);
        for (String f : fields) if (!c.all(f).isEmpty()) e.setAttribute(f, c.text(f));
        Element r = c.response();
        c.add(r, key, Data.a(e, key));
        return r;
    }

    private static Element remove(Call c, String kind, String key, String valueKind) throws DsaFault {
        Element e = item(c, kind, key);
        for (Element v : recs(c, valueKind, key, Data.a(e, key))) v.getParentNode().removeChild(v);
        e.getParentNode().removeChild(e);
        return c.effect(1);
    }

    /** Response/Student (ID, Name, SeatNo, {field}) per student of the item's course. */
    private static Element values(Call c, String kind, String key, String valueKind, String field) throws DsaFault {
        Element e = item(c, kind, key);
        Element r = c.response();
        for (Element s : classStudents(c, Data.a(course(c, Data.a(e, "CourseID")), "ClassName")))
            c.add(c.fields(c.add(r, "Student", null), s, "ID", "Name", "SeatNo"), field, Data.a(value(c, valueKind, key, e, s), field));
        return r;
    }

    static Element value(Call c, String valueKind, String key, Element item, Element student) throws DsaFault {
        for (Element v : recs(c, valueKind, key, Data.a(item, key)))
            if (Data.a(v, "StudentID").equals(Data.a(student, "ID"))) return v;
        return null;
    }

    /** Request key and Student (StudentID, {field}) elements of the item's course. Response EffectRows. */
    private static Element setValues(Call c, String kind, String key, String valueKind, String field) throws DsaFault {
        Element e = item(c, kind, key);
        List<Element> students = classStudents(c, Data.a(course(c, Data.a(e, "CourseID")), "ClassName"));
        int n = 0;
        for (Element sent : c.all("Student")) {
            Element s = null;
            for (Element x : students) if (Data.a(x, "ID").equals(text(sent, "StudentID"))) s = x;
            if (s == null) throw DsaFault.service("Student " + text(sent, "StudentID") + " is not in the course");
            Element v = value(c, valueKind, key, e, s);
            if (v == null) v = c.data.add(records(c), valueKind, key, Data.a(e, key), "StudentID", Data.a(s, "ID"));
            v.setAttribute(field, text(sent, field));
            n++;
        }
        return c.effect(n);
    }

    // ---- notices --------------------------------------------------------------------------------

    /**
     * Request Title, Content, Student (StudentID) per addressee (the caller's students). Kept as a
     * Notice (NoticeID, TeacherID, Title, Content, Time; Target StudentID children); each
     * addressee's parents and own account get it in their message box. Response/NoticeID.
     */
    private static Element pushNotice(Call c) throws DsaFault {
        Element school = c.school();
        String id = "N-" + UUID.randomUUID(), time = now();
        Element notice = c.data.add(records(c), "Notice", "NoticeID", id, "TeacherID", Data.a(me(c), "ID"),
                "Title", c.required("Title"), "Content", c.text("Content"), "Time", time);
        Element box = c.data.section(c.data.root(), "Messages");
        for (Element sent : c.all("Student")) {
            Element s = student(c, text(sent, "StudentID"));
            c.data.add(notice, "Target", "StudentID", Data.a(s, "ID"));
            List<String[]> to = new ArrayList<>();
            for (Element p : Data.where(school, "Parents/Parent", "StudentID", Data.a(s, "ID")))
                to.add(new String[]{Data.a(p, "Account"), "parent", Data.a(s, "ID")});
            if (!Data.a(s, "Account").isEmpty()) to.add(new String[]{Data.a(s, "Account"), "student", ""});
            for (String[] t : to)
                c.data.add(box, "Message", "ID", "msg-" + UUID.randomUUID(), "Account", t[0], "SendTime", time, "Type", "notice",
                        "DSNS", c.app, "Role", t[1], "NoticeID", id, "StudentID", t[2], "Sender", Data.a(me(c), "Name"),
                        "Title", Data.a(notice, "Title"), "ReadTime", "")
                        .appendChild(c.data.doc.createElement("Body")).setTextContent(Data.a(notice, "Content"));
        }
        Element r = c.response();
        c.add(r, "NoticeID", id);
        return r;
    }

    private static List<Element> myNotices(Call c) throws DsaFault {
        List<Element> out = recs(c, "Notice", "TeacherID", Data.a(me(c), "ID"));
        out.sort(Comparator.comparing((Element n) -> Data.a(n, "Time")).reversed());
        return out;
    }

    private static Element notice(Call c) throws DsaFault {
        for (Element n : myNotices(c)) if (Data.a(n, "NoticeID").equals(c.text("NoticeID"))) return n;
        throw DsaFault.service("Notice " + c.text("NoticeID") + " not found");
    }

    /** Request [NoticeID]: Response/Notice (the fields, StudentID per addressee) of the caller's notices, newest first. */
    private static Element getNotice(Call c) throws DsaFault {
        Element r = c.response();
        for (Element n : c.text("NoticeID").isEmpty() ? myNotices(c) : List.of(notice(c))) {
            Element e = rec(c, r, n);
            for (Element t : Data.children(n, "Target")) c.add(e, "StudentID", Data.a(t, "StudentID"));
        }
        return r;
    }

    /** When the addressee or a parent of it first read the notice ("" when unread). */
    private static String readTime(Call c, Element notice, Element student) throws DsaFault {
        String first = "";
        for (Element read : Data.where(records(c), "NoticeReads/NoticeRead", "NoticeID", Data.a(notice, "NoticeID"))) {
            boolean his = Data.a(read, "StudentID").equals(Data.a(student, "ID"))
                    || (!Data.a(student, "Account").isEmpty() && Data.a(read, "Account").equals(Data.a(student, "Account")));
            if (his && (first.isEmpty() || Data.a(read, "Time").compareTo(first) < 0)) first = Data.a(read, "Time");
        }
        return first;
    }

    /** Request NoticeID: Response/Student (ID, Name, ClassName, SeatNo, ReadTime) per addressee. */
    private static Element readStatus(Call c) throws DsaFault {
        Element n = notice(c);
        Element r = c.response();
        for (Element t : Data.children(n, "Target")) {
            Element s = Data.find(c.school(), "Students/Student", "ID", Data.a(t, "StudentID"));
            c.add(c.fields(c.add(r, "Student", null), s, "ID", "Name", "ClassName", "SeatNo"), "ReadTime", readTime(c, n, s));
        }
        return r;
    }

    /** Response/Notice (NoticeID, Title, Time, Total addressees, Read of them) per notice of the caller, newest first. */
    private static Element readHistory(Call c) throws DsaFault {
        Element r = c.response();
        for (Element n : myNotices(c)) {
            Element e = c.fields(c.add(r, "Notice", null), n, "NoticeID", "Title", "Time");
            int total = 0, read = 0;
            for (Element t : Data.children(n, "Target")) {
                total++;
                if (!readTime(c, n, Data.find(c.school(), "Students/Student", "ID", Data.a(t, "StudentID"))).isEmpty()) read++;
            }
            c.add(e, "Total", String.valueOf(total));
            c.add(e, "Read", String.valueOf(read));
        }
        return r;
    }

    // ---- periods --------------------------------------------------------------------------------

    /** Response/Date (yyyy-MM-dd) per day of the semester on which the caller teaches a period. */
    private static Element dateMarkers(Call c) throws DsaFault {
        Element school = c.school(), r = c.response();
        Set<Integer> days = new LinkedHashSet<>();
        for (Element e : myCourses(c)) for (Element p : Data.children(e, "Period")) days.add(Integer.parseInt(Data.a(p, "Weekday")));
        for (LocalDate d = LocalDate.parse(Data.a(school, "SemesterBegin")); !d.isAfter(LocalDate.parse(Data.a(school, "SemesterEnd"))); d = d.plusDays(1))
            if (days.contains(d.getDayOfWeek().getValue())) c.add(r, "Date", d.toString());
        return r;
    }

    /** Request Date: Response/Period (Date, Period, CourseID, CourseName, ClassName) per period the caller teaches that day. */
    static Element periods(Call c) throws DsaFault {
        LocalDate date;
        try {
            date = LocalDate.parse(c.required("Date"));
        } catch (java.time.format.DateTimeParseException e) {
            throw DsaFault.bad("Date must be yyyy-MM-dd");
        }
        Element r = c.response();
        for (Element e : myCourses(c))
            for (Element p : Data.where(e, "Period", "Weekday", String.valueOf(date.getDayOfWeek().getValue()))) {
                Element out = c.add(r, "Period", null);
                c.add(out, "Date", date.toString());
                c.add(out, "Period", Data.a(p, "Period"));
                c.add(out, "CourseID", Data.a(e, "ID"));
                c.add(out, "CourseName", Data.a(e, "Name"));
                c.add(out, "ClassName", Data.a(e, "ClassName"));
            }
        return r;
    }
}
