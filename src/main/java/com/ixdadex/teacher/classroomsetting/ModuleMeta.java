/*
 * Supplies the classroom setting module's metadata as a ModuleInfo, kept as one instance that
 * getInstance creates the first time it is called.
 */
package com.ixdadex.teacher.classroomsetting;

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
        this.role = "決策人員";
        this.moduleKey = "com.ixdadex.dominator.classroom.setting";
        this.moduleType = "REACT_NATIVE";
        // Built from the class object of ModuleActivity in this package, so it stays correct if
        // that class is renamed or moved.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.dominator_classroom_setting_module_name;
        this.iconResourceID = R.mipmap.ic_d_classroom_setting;
    }
}
