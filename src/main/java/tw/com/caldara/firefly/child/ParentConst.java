/*
 * Holds the string constants that the child tasks and other code share: contract names, service
 * names passed to callers and connections, directory URLs, a notification URL template and a
 * broadcast action. Only values live here. The code that pairs a service with a contract decides
 * which contract it belongs to. For example, AddChildWithNumberTask sends SERVICE_CONFIRM_MY_CHILD
 * over a connection opened with CONTRACT_PARENT_JOIN, while RemoveChildTask calls
 * SERVICE_REMOVE_CHILD through a caller built for CONTRACT_PARENT.
 */
package tw.com.caldara.firefly.child;

/**
 * 鑰式常數。
 */
public class ParentConst {
    /**
     * 使用標準化認證的契約名稱。
     */
    public static final String GREENING_CONTRACT = "user";
    /**
     * 取得 Passport 的 service 名稱。
     */
    public static final String SERVICE_GET_PASSPORT = "DS.Base.GetPassportToken";
    /**
     * 取得主機清單的 Web Service URL。
     */
    public static final String URL_SCHOOL_MAP_HOST =
            "https://dsns.example/directory.example?noredirect";
    /**
     * 用來描述取得主機清單時，主機回傳的 DSNS 清單的目錄。
     */
    public static final String URL_SCHOOL_MAP =
            "http://devg.example/dsa/directory.example/" +
                    "config.public/Get1CampusSchoolList";

    /**
     * 連結到使用一般家長身分存取時使用的 Contract。
     */
    public static final String CONTRACT_PARENT = "1campus.mobile.parent";

    public static final String SERVICE_GET_MY_BABY = "main.GetMyChildren";
    /**
     * 服務名稱：寫入家長、學生關聯。
     */
    public static final String SERVICE_1CAMPUS_JOIN_PARENT = "_.JoinAsParent";

    /**
     * 服務名稱：以學號確認子女。
     */
    public static final String SERVICE_CONFIRM_MY_CHILD = "_.ConfirmMyChild";

    /**
     * 連結到使用 eclassAppSrv 身分存取時使用的 Contract。
     */
    public static final String CONTRACT_JOIN = "1campus.mobile.guest";
    /**
     * 服務名稱：將 eClassAppSrv 的 SNS 位址寫入 Application 清單中（如果是重複資料會失敗）。
     */
    public static final String SERVICE_ADD_APPLICATION_REF = "AddApplicationRef";

    public static final String SERVICE_JOIN_PARENT_WITH_QRCODE = "JoinWithParentCode";

    public static final String CONTRACT_SAKURA = "sakura";

    public static final String SERVICE_SAKURA_GET_MY_GROUP = "GetMyGroup";

    /**
     * Holds the same value as CONTRACT_JOIN, so both names open the same contract.
     * AddChildWithNumberTask uses this name when it connects with the passport.
     */
    public static final String CONTRACT_PARENT_JOIN = "1campus.mobile.guest";

    /**
     * Same service name as SERVICE_1CAMPUS_JOIN_PARENT but without its _. prefix, so the two
     * strings differ and cannot stand in for each other.
     */
    public static final String SERVICE_JOIN_PARENT = "JoinAsParent";

    public static final String CONTRACT_EPF_BASIC = "epf.basic";


    public static final String SERVICE_GETSYSCONF = "main.GetSystemConfig";

    public static final String SERVICE_GET_CURRENT_SEMESTER = "main.GetCurrentSemester";


    public static final String SERVICE_GET_NEWS = "album.GetNews";


    public static final String SERVICE_GET_PREVIEW_DATA = "album.GetPreviewData";

    public static final String SERVICE_GET_CHILD_PARENTS = "main.GetChildParents";

    public static final String SERVICE_TEACHER_GET_GROUP_PREVIEW = "main.GetGroupPreviewData";

    public static final String SERVICE_GET_DETAIL_PHOTO = "main.GetDetailData";

    /**
     * RemoveChildTask reads the EffectRows attribute of this service's reply to decide whether to
     * delete the stored student.
     */
    public static final String SERVICE_REMOVE_CHILD = "main.RemoveChild";

    public static final String SERVICE_GET_STUDENT_ATTENDANCE = "absence.GetChildAttendance";

    public static final String SERVICE_GET_MY_COURSE = "main.GetMyCourses";

    public static final String SERVICE_GET_COURSE_SCORE = "courseTeacher.GetCourseScore";

    public static final String SERVICE_GET_COURSE_EXAM_SCORE = "courseTeacher.GetExamScore";

    public static final String SERVICE_GET_COURSE_STUDENTS = "main.GetCourseStudent";

    public static final String SERVICE_SH_EVAL_SCORE_GET_SEMESTER = "evaluateScoreSH.GetSemesters";
    public static final String SERVICE_JH_EVAL_SCORE_GET_SEMESTER = "evaluateScoreJH.GetSemesters";
    public static final String SERVICE_SH_EVAL_SCORE_GET_SCORE = "evaluateScoreSH.GetExamScore";
    public static final String SERVICE_JH_EVAL_SCORE_GET_EXAM_SCORE = "evaluateScoreJH.GetExamScore";
    public static final String SERVICE_JH_EVAL_SCORE_CALC_RULE = "evaluateScoreJH.GetScoreCalcRule";
    /**
     * Holds the same value as SERVICE_JH_EVAL_SCORE_GET_EXAM_SCORE, so both names reach the same
     * service.
     */
    public static final String SERVICE_JH_SEMESTER_SCORE = "evaluateScoreJH.GetExamScore";

    public static final String SERVICE_GET_SH_SEMES_SCORE = "semesterScoreSH.GetChildSemsScore";

    public static final String SERVICE_GET_STUDENT_DISCIPLINE= "discipline.GetChildDiscipline";

    /**
     * Unlike the other SERVICE_ names, this is a full HTTPS URL with one %s placeholder, so it has
     * to be formatted with a value before it can be requested.
     */
    public static final String SERVICE_POST_MESSAGE= "https://notify.example/notification/api/post/token/%s";
    public static final String SERVICE_GET_MY_TUTOR_CLASS = "main.GetMyTutorClasses";
    public static final String SERVICE_GET_MY_COURSE_CLASS = "main.GetMyCourseClasses";
    public static final String SERVICE_GET_CLASS_STUDENTS= "main.GetClassStudents";

    public static final String SERVICE_SAKURA_GET_MY_CHILD = "GetMyChild";

    public static final String BROADCAST_CHILD_ADDED = "1campus.mobile.child_added";

    public static final String SERVICE_GET_NOW = "main.GetNow";

    public static final String SERVICE_GET_PREVIEW_PHOTO = "main.GetPreviewPhotos";
}
