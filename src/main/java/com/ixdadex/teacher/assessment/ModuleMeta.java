/*
 * Describes the teacher assessment module to the host framework: its role, key, REACT_NATIVE type,
 * the activity class to launch, and its name and icon resources. getInstance creates one shared
 * instance on first call and reuses it afterward.
 */
package com.ixdadex.teacher.assessment;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta() {
        super();
        this.role = "老師";
        this.moduleKey = "com.ixdadex.teacher.assessment";
        this.moduleType = "REACT_NATIVE";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.teacher_assessment_module_name;
        this.iconResourceID = R.mipmap.ic_t_assessment;
    }

    static public ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    private static ModuleMeta sInstance;
}
