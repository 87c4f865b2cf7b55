/*
 * Describes the student assessment module to the host app. A shared instance is created on first
 * request; its constructor fills the inherited ModuleInfo fields with role, key, React Native
 * type, ModuleActivity's class name, and the label and icon resources.
 */
package com.ixdadex.student.assessment;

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
        super.moduleKey = "com.ixdadex.student.assessment";
        super.moduleType = "REACT_NATIVE";
        super.moduleName = ModuleActivity.class.getName();
        super.scope = null;
        super.nameResourceID = R.string.student_assessment_module_name;
        super.iconResourceID = R.mipmap.ic_s_assessment;
    }

}
