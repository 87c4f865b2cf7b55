/*
 * Describes this React Native module to the host app as one shared instance: role, key, the
 * activity class to launch, and name and icon resources.
 */
package com.ixdadex.teacher.teacherliveabc;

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
        moduleKey = "com.ixdadex.teacher.liveabc";
        moduleType = "REACT_NATIVE";
        // Resolves to com.ixdadex.teacher.teacherliveabc.ModuleActivity.
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.teacher_liveabc_module_name;
        iconResourceID = R.mipmap.ic_t_homeworktrack;
    }

}
