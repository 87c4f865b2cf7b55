/*
 * Describes the roll-call module to the host app through a lazily created singleton. Its fields
 * name the role, the React Native module type, and ModuleActivity as the screen to launch.
 */
package com.ixdadex.teacher.rollcall;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null)
            sInstance = new ModuleMeta();
        return sInstance;
    }

    public ModuleMeta() {
        this.role = "老師";
        this.moduleKey = "com.ixdadex.teacher.rollcall";
        this.moduleType = "REACT_NATIVE";
        // The fully qualified class name, which lets the host start ModuleActivity by name.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.teacher_roll_call_module_name;
        this.iconResourceID = R.mipmap.ic_t_rollcall;
    }
}
