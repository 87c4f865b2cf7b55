package tw.com.caldara.grasshopper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfoWebDev;
import tw.com.caldara.grasshopper.modoles.RoleItem;

/**
 * Every module the shell can show: the native modules (each com.ixdadex.*.ModuleMeta) and the web
 * modules added at run time, keyed by module key (a web module's key is its open URL).
 */
public class ModuleManager {
    private static final Map<String, ModuleInfo> NATIVE_MODULES = index(
            com.ixdadex.guest.schoolvision.ModuleMeta.getInstance(),
            com.ixdadex.guest.website.ModuleMeta.getInstance(),
            com.ixdadex.parent.assessment.ModuleMeta.getInstance(),
            com.ixdadex.parent.attendance.ModuleMeta.getInstance(),
            com.ixdadex.parent.childprofile.ModuleMeta.getInstance(),
            com.ixdadex.parent.discipline.ModuleMeta.getInstance(),
            com.ixdadex.parent.ereport.ModuleMeta.getInstance(),
            com.ixdadex.parent.examscore.ModuleMeta.getInstance(),
            com.ixdadex.parent.homeworktrack.ModuleMeta.getInstance(),
            com.ixdadex.parent.parentreadproverbs.ModuleMeta.getInstance(),
            com.ixdadex.parent.semesterscore.ModuleMeta.getInstance(),
            com.ixdadex.parent.servicelearning.ModuleMeta.getInstance(),
            com.ixdadex.student.assessment.ModuleMeta.getInstance(),
            com.ixdadex.student.attendance.ModuleMeta.getInstance(),
            com.ixdadex.student.discipline.ModuleMeta.getInstance(),
            com.ixdadex.student.ereport.ModuleMeta.getInstance(),
            com.ixdadex.student.examscore.ModuleMeta.getInstance(),
            com.ixdadex.student.homeworktrack.ModuleMeta.getInstance(),
            com.ixdadex.student.personalprofile.ModuleMeta.getInstance(),
            com.ixdadex.student.semesterscore.ModuleMeta.getInstance(),
            com.ixdadex.student.servicelearning.ModuleMeta.getInstance(),
            com.ixdadex.student.student_travellearneng.ModuleMeta.getInstance(),
            com.ixdadex.student.studentliveabc.ModuleMeta.getInstance(),
            com.ixdadex.student.studentreadproverbs.ModuleMeta.getInstance(),
            com.ixdadex.teacher.assessment.ModuleMeta.getInstance(),
            com.ixdadex.teacher.classroom.ModuleMeta.getInstance(),
            com.ixdadex.teacher.classroombroadcast.ModuleMeta.getInstance(),
            com.ixdadex.teacher.classroomsetting.ModuleMeta.getInstance(),
            com.ixdadex.teacher.cloudbox.ModuleMeta.getInstance(),
            com.ixdadex.teacher.cloudboxsetting.ModuleMeta.getInstance(),
            com.ixdadex.teacher.device_control.ModuleMeta.getInstance(),
            com.ixdadex.teacher.ereport.ModuleMeta.getInstance(),
            com.ixdadex.teacher.homeworktrack.ModuleMeta.getInstance(),
            com.ixdadex.teacher.pushnotice.ModuleMeta.getInstance(),
            com.ixdadex.teacher.pushnotice_pts.ModuleMeta.getInstance(),
            com.ixdadex.teacher.queryinfo.ModuleMeta.getInstance(),
            com.ixdadex.teacher.rollcall.ModuleMeta.getInstance(),
            com.ixdadex.teacher.studentinfo.ModuleMeta.getInstance(),
            com.ixdadex.teacher.switchcourses.ModuleMeta.getInstance(),
            com.ixdadex.teacher.teacher_travellearneng.ModuleMeta.getInstance(),
            com.ixdadex.teacher.teacherliveabc.ModuleMeta.getInstance(),
            com.ixdadex.teacher.teacherreadproverbs.ModuleMeta.getInstance(),
            com.ixdadex.teacher.teacherreadproverbs_review.ModuleMeta.getInstance());

    private static final Map<String, ModuleInfo> WEB_MODULES = new ConcurrentHashMap<>();

    private static Map<String, ModuleInfo> index(ModuleInfo... modules) {
        Map<String, ModuleInfo> map = new LinkedHashMap<>();
        for (ModuleInfo m : modules)
            map.put(m.getModuleKey(), m);
        return map;
    }

    /**
     * Keys of the modules of that role, plus the guest (訪客) modules, which any role may use. A
     * new list the caller may change.
     */
    public static List<String> getModuleKeysByRole(Context context, String role) {
        List<String> keys = new ArrayList<>();
        for (Map<String, ModuleInfo> modules : Arrays.asList(NATIVE_MODULES, WEB_MODULES)) {
            for (ModuleInfo m : modules.values()) {
                if (role.equals(m.getRole()) || RoleItem.GUEST.equals(m.getRole()))
                    keys.add(m.getModuleKey());
            }
        }
        return keys;
    }

    /**
     * The module with that key, or null when none is known.
     */
    public static ModuleInfo getModuleByKey(Context context, String key) {
        ModuleInfo m = NATIVE_MODULES.get(key);
        return m != null ? m : WEB_MODULES.get(key);
    }

    /**
     * Adds the web module of a developer's module list under its open URL (openUrl is then "").
     * A bare openUrl with no devInfo carries no title, icon or role to show a module with, so
     * nothing is added for it. Safe to call from parallel tasks.
     */
    public static void addWebModule(Context context, String openUrl, ModuleInfoWebDev devInfo) {
        if (devInfo == null)
            return;
        WEB_MODULES.put(devInfo.getOpenUrl(), new ModuleInfo(devInfo.getOpenUrl(), devInfo.createModuleInfoWeb()));
    }
}
