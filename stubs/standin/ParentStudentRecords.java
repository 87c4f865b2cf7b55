// Stand-in for the school system's parent and student module services (1campus.mobile.v2.parent / .student): one student's records, read from the school's <Records> in seed.xml.
package standin;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static standin.TeacherRecords.calcRules;
import static standin.TeacherRecords.list;
import static standin.TeacherRecords.records;

/**
 * Reads answer the records of the student in question: on the parent contract the caller's child
 * named by StudentID or RefStudentId (at any depth, e.g. inside Condition), on the student contract
 * the caller. Each record (an element of the school's Records, fields as attributes, StudentID
 * naming its student) is answered as Response/{record name} with one child element per field.
 */
final class ParentStudentRecords {
    private static final String P = Mobile.P2, S = Mobile.S2;
    private static final String[] BOTH = {P, S};

    private ParentStudentRecords() {
    }

    static void register(Dsa dsa) {
        dsa.add(BOTH, "assessment.GetCourses", ParentStudentRecords::courses);
        dsa.add(P, "attendance.GetChildAttendance", c -> own(c, "Attendance"));
        dsa.add(S, "attendance.GetAttendance", c -> own(c, "Attendance"));
        dsa.add(P, "childProfile.GetChildProfile", ParentStudentRecords::profile);
        dsa.add(S, "personalProfile.GetPersonalProfile", ParentStudentRecords::profile);
        dsa.add(P, "discipline.GetChildDiscipline", c -> own(c, "Discipline"));
        dsa.add(S, "discipline.GetDiscipline", c -> own(c, "Discipline"));
        dsa.add(BOTH, "eReport.GetReportList", c -> own(c, "EReport"));
        dsa.add(BOTH, "examScore.GetScoreCalcRule", ParentStudentRecords::calcRule);
        dsa.add(BOTH, "examScore.GetExamScoreJH", c -> own(c, "ExamScore"));
        dsa.add(BOTH, "examScore.GetExamScoreSH", c -> own(c, "ExamScore"));
        dsa.add(BOTH, "examScore.GetClassExamScoreJH", ParentStudentRecords::classExamScores);
        dsa.add(BOTH, "examScore.GetClassExamScoreSH", ParentStudentRecords::classExamScores);
        dsa.add(BOTH, "homeworkTrack.GetEventStatus", ParentStudentRecords::eventStatus);
        dsa.add(BOTH, "semesterScore.GetSemesterScore", ParentStudentRecords::semesterScores);
        dsa.add(BOTH, "serviceLearning.GetServiceLearning", c -> own(c, "ServiceLearning"));
    }

    /** The student in question (see the class comment); a parent naming no child of theirs here is refused. */
    private static Element student(Call c) throws DsaFault {
        Element school = c.school();
        if (c.contract.equals(S)) return Data.student(school, c.uuid());
        String named = c.text("StudentID").isEmpty() ? c.text("RefStudentId") : c.text("StudentID");
        if (named.isEmpty()) throw DsaFault.bad("Request element StudentID or RefStudentId is required");
        for (Element s : Data.childrenOf(school, c.uuid()))
            if (Data.a(s, "ID").equals(named)) return s;
        throw DsaFault.service("Student " + named + " is not a child of this parent");
    }

    /** Response/{name} per record of that name of the student in question. */
    private static Element own(Call c, String name) throws DsaFault {
        return list(c, Data.where(records(c), name, "StudentID", Data.a(student(c), "ID")));
    }

    /** Response/Student: the school's fields of the student (base, phone, contact and parent fields) and its Profile record. */
    private static Element profile(Call c) throws DsaFault {
        Element s = student(c), r = c.response();
        Element e = c.fields(c.add(r, "Student", null), s, "ID", "Name", "Gender", "ClassName", "SeatNo", "StudentNumber", "Photo", "StudentPhone",
                "ContactName", "ContactPhone", "CustodianName", "CustodianPhone", "FatherName", "FatherPhone", "MotherName", "MotherPhone");
        Element p = Data.find(records(c), "Profile", "StudentID", Data.a(s, "ID"));
        if (p != null) c.fields(e, p);
        return r;
    }

    /** Response/ScoreCalcRule of the student's class. */
    private static Element calcRule(Call c) throws DsaFault {
        return calcRules(c, Data.a(student(c), "ClassName"));
    }

    /** Response/Course (ID, Name, Subject) per course of the student's class, with an Item per assessment item of it (its fields and the student's Value). */
    private static Element courses(Call c) throws DsaFault {
        Element s = student(c), r = c.response();
        for (Element course : Data.where(c.school(), "Courses/Course", "ClassName", Data.a(s, "ClassName"))) {
            Element e = c.fields(c.add(r, "Course", null), course, "ID", "Name", "Subject");
            for (Element item : Data.where(records(c), "AssessmentItem", "CourseID", Data.a(course, "ID")))
                c.add(c.fields(c.add(e, "Item", null), item), "Value", value(c, "AssessmentValue", "ItemID", item, s, "Value", ""));
        }
        return r;
    }

    /** Response/Event per homework event of the courses of the student's class: its fields, CourseName and the student's Status (未完成 when none is set). */
    private static Element eventStatus(Call c) throws DsaFault {
        Element s = student(c), r = c.response();
        for (Element course : Data.where(c.school(), "Courses/Course", "ClassName", Data.a(s, "ClassName")))
            for (Element ev : Data.where(records(c), "HomeworkEvent", "CourseID", Data.a(course, "ID"))) {
                Element e = c.fields(c.add(r, "Event", null), ev);
                c.add(e, "CourseName", Data.a(course, "Name"));
                c.add(e, "Status", value(c, "HomeworkStatus", "EventID", ev, s, "Status", "未完成"));
            }
        return r;
    }

    /** The student's value of an item: field of the valueKind record naming the item's key and the student, else otherwise. */
    private static String value(Call c, String valueKind, String key, Element item, Element s, String field, String otherwise) throws DsaFault {
        Element v = TeacherRecords.value(c, valueKind, key, item, s);
        return v == null ? otherwise : Data.a(v, field);
    }

    /** Response/SemesterScore of the student: every semester when the request has All, else the current semester's. */
    private static Element semesterScores(Call c) throws DsaFault {
        String id = Data.a(student(c), "ID");
        Element now = c.school();
        boolean all = !c.all("All").isEmpty();
        return list(c, Data.where(records(c), "SemesterScore", "StudentID", id).stream()
                .filter(e -> all || Data.a(e, "SchoolYear").equals(Data.a(now, "SchoolYear")) && Data.a(e, "Semester").equals(Data.a(now, "Semester")))
                .collect(Collectors.toList()));
    }

    /**
     * Response/ClassExamScore per exam and subject of the student's class (ClassName, SchoolYear,
     * Semester, Exam, Subject, Count, Average, Highest, Lowest) over the exam scores of its students;
     * narrowed by the request's SchoolYear, Semester and Exam (one or more).
     */
    private static Element classExamScores(Call c) throws DsaFault {
        Element school = c.school();
        String className = Data.a(student(c), "ClassName"), year = c.text("SchoolYear"), semester = c.text("Semester");
        List<String> exams = c.all("Exam").stream().map(e -> e.getTextContent().trim()).collect(Collectors.toList());
        Map<List<String>, DoubleSummaryStatistics> stats = new LinkedHashMap<>();
        for (Element e : Data.children(records(c), "ExamScore"))
            if (Data.a(Data.find(school, "Students/Student", "ID", Data.a(e, "StudentID")), "ClassName").equals(className)
                    && (year.isEmpty() || year.equals(Data.a(e, "SchoolYear"))) && (semester.isEmpty() || semester.equals(Data.a(e, "Semester")))
                    && (exams.isEmpty() || exams.contains(Data.a(e, "Exam"))))
                stats.computeIfAbsent(List.of(Data.a(e, "SchoolYear"), Data.a(e, "Semester"), Data.a(e, "Exam"), Data.a(e, "Subject")),
                        k -> new DoubleSummaryStatistics()).accept(Double.parseDouble(Data.a(e, "Score")));
        Element r = c.response();
        String[] names = {"SchoolYear", "Semester", "Exam", "Subject"};
        for (Map.Entry<List<String>, DoubleSummaryStatistics> s : stats.entrySet()) {
            Element e = c.add(r, "ClassExamScore", null);
            c.add(e, "ClassName", className);
            for (int i = 0; i < names.length; i++) c.add(e, names[i], s.getKey().get(i));
            c.add(e, "Count", String.valueOf(s.getValue().getCount()));
            c.add(e, "Average", number(Math.round(s.getValue().getAverage() * 100) / 100.0));
            c.add(e, "Highest", number(s.getValue().getMax()));
            c.add(e, "Lowest", number(s.getValue().getMin()));
        }
        return r;
    }

    private static String number(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
