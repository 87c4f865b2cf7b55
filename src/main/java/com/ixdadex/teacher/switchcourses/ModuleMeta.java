/*
 * Describes this module to the host app as one shared instance: a role string, a key, the React
 * Native type, the activity class to launch, and name and icon resources.
 */
package com.ixdadex.teacher.switchcourses;

import com.ixdadex.teacher.R;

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
        role = "老師";
        moduleKey = "com.ixdadex.teacher.switchcourses";
        moduleType = "REACT_NATIVE";
        // The fully qualified name of the sibling class,
        // com.ixdadex.teacher.switchcourses.ModuleActivity.
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.teacher_switch_courses_module_name;
        iconResourceID = R.mipmap.ic_t_switchcourses;
    }

}
