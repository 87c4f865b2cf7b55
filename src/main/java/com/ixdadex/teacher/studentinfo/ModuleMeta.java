/*
 * Describes the student-info module to the host through a lazily created shared instance whose
 * fields point at ModuleActivity.
 */
package com.ixdadex.teacher.studentinfo;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

/**
 * 學生資料 單例
 *
 */
public class ModuleMeta extends ModuleInfo {

    private static ModuleMeta sInstance;

    /**
     * Creates sInstance on the first call and returns that same object afterwards.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    public ModuleMeta() {
        this.role = "老師";
        this.moduleKey = "com.ixdadex.teacher.myclass";
        this.moduleType = "REACT_NATIVE";
        // Holds ModuleActivity's fully qualified class name.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.teacher_student_info_module_name;
        this.iconResourceID = R.mipmap.ic_t_studentinfo;
    }
}
