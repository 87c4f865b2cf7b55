/*
 * Describes the service-learning module to the host framework: its role, key, REACT_NATIVE type,
 * the activity class to launch, and its name and icon resources. getInstance creates one shared
 * instance on first call and returns that same object afterward.
 */
package com.ixdadex.student.servicelearning;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta() {
        super();
        this.role = "學生";
        this.moduleKey = "com.ixdadex.student.servicelearning";
        this.moduleType = "REACT_NATIVE";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.student_service_learning_module_name;
        this.iconResourceID = R.mipmap.ic_s_servicelearning;
    }

    static public ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    private static ModuleMeta sInstance;
}
