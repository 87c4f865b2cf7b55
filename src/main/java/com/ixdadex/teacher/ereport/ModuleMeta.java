/*
 * Describes the e-report module to the host app: its teacher role, its key, its React Native type,
 * the activity class that launches it, and its name and icon resources. The values are served
 * through a lazily created shared instance.
 */
package com.ixdadex.teacher.ereport;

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
        moduleKey = "com.ixdadex.teacher.ereport";
        moduleType = "REACT_NATIVE";
        moduleName = ModuleActivity.class.getName();

        scope = null;

        nameResourceID = R.string.teacher_ereport_module_name;
        iconResourceID = R.mipmap.ic_t_ereport;
    }
}
