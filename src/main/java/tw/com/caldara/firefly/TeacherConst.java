/*
 * Shared string constants for the teacher side. They hold contract names used when a DSNS caller
 * is requested, service names sent through a caller, and fixed endpoint URLs. LoadMyAppsTask uses
 * CONTRACT_TEACHER to choose the schools for a teacher identity.
 */
package tw.com.caldara.firefly;

public class TeacherConst {

    public static final String CONTRACT_TEACHER = "1campus.mobile.teacher";
    public static final String CONTRACT_SAKURA = "sakura";
    public static final String CONTRACT_JOIN = "auth.guest";
    /**
     * Same host and path prefix as the school-list query in LoadMyAppsTask, but with a different
     * service name.
     */
    public static final String URL_SCHOOL_MAP = "http://devg.edu-portal.example/dsa/campusman.edu-portal.example/config.public/Get1CampusSchoolList";
    public static final String GREENING_CONTRACT = "user";

    /**
     * Names in module.Service form are the kind of string passed as the first argument of
     * DSACaller.call, as LoadMyAppsTask does with main.GetMyInfo.
     */
    public static final String SERVICE_ADD_APPLICATION_REF = "AddApplicationRef";
    public static final String SERVICE_GET_MY_COURSE = "main.GetMyCourses";
    public static final String SERVICE_GET_MY_TUTOR_CLASS = "main.GetMyTutorClasses";
    public static final String SERVICE_GET_CLASS_STUDENTS = "main.GetClassStudents";
    public static final String SERVICE_GET_COURSE_STUDENTS = "main.GetCourseStudent";
    public static final String SERVICE_GET_CURRENT_SEMESTER = "main.GetCurrentSemester";
    public static final String SERVICE_GET_STUDENT_ATTENDANCE = "attendance.GetStudentAttendance";
    public static final String SERVICE_GET_STUDENT_DISCIPLINE = "discipline.GetStudentDiscipline";
    public static final String ONE_CAMPUS_PHOTO_TEACHER = "1campus.photo.teacher";
    public static final String SERVICE_GET_SH_SEMES_SCORE = "semesterScore.GetStudentSemsScore";
    public static final String SERVICE_GET_COURSE_SCORE = "courseTeacher.GetCourseScore";
    public static final String SERVICE_GET_COURSE_EXAM_SCORE = "courseTeacher.GetExamScore";

    //國高中評分
    public static final String SERVICE_SH_EVAL_SCORE_GET_SCORE =  "examScore.GetExamScoreSH";
    public static final String SERVICE_SH_EVAL_SCORE_GET_SEMESTER =  "examScore.GetSemesterSH";
    public static final String SERVICE_JH_EVAL_SCORE_GET_EXAM_SCORE = "examScore.GetExamScoreJH";
    public static final String SERVICE_JH_EVAL_SCORE_GET_SEMESTER = "examScore.GetSemesterJH";
    public static final String SERVICE_JH_EVAL_SCORE_CALC_RULE = "examScore.GetScoreCalcRule";

    public static final String SERVICE_JOIN_TEACHER = "Join.AsTeacher";
    public static final String SERVICE_REMOVE_SCHOOL = "main.RemoveSchool";
    public static final String SERVICE_PUSH_NOTIFICATION_JPUSH = "_.PushNotification_JPush";

    /**
     * Format string: String.format must fill %s with a token before the URL can be used.
     */
    public static final String SERVICE_POST_MESSAGE = "https://notify-hub.example/notification/api/post/token/%s";
}
