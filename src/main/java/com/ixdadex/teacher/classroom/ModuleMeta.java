/*
 * Describes the classroom module to the host app as a ModuleInfo, with one shared instance that
 * getInstance creates lazily.
 */
package com.ixdadex.teacher.classroom;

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
        this.role = "老師";
        this.moduleKey = "com.ixdadex.teacher.classroom";
        this.moduleType = "REACT_NATIVE";
        // Holds ModuleActivity's fully qualified class name, so moving or renaming the activity
        // updates this value.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.teacher_classroom_module_name;
        this.iconResourceID = R.mipmap.ic_t_classroom;
    }
}
