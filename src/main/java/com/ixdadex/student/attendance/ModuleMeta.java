/*
 * Describes the student attendance module to the host app. A shared instance is created on first
 * request; its constructor fills the inherited ModuleInfo fields with role, key, React Native
 * type, ModuleActivity's class name, and the label and icon resources.
 */
package com.ixdadex.student.attendance;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    public ModuleMeta() {
        super.role = "學生";
        super.moduleKey = "com.ixdadex.student.attendance";
        super.moduleType = "REACT_NATIVE";
        super.moduleName = ModuleActivity.class.getName();
        super.scope = null;
        super.nameResourceID = R.string.student_attendance_module_name;
        super.iconResourceID = R.mipmap.ic_s_attendance;
    }

}
