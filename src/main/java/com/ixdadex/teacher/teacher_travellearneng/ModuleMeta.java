/*
 * Holds one shared description of a URL-type module: role, key, the activity class to launch, and
 * name and icon resources. The key differs from this package's name.
 */
package com.ixdadex.teacher.teacher_travellearneng;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    private static ModuleMeta sInstance;


    /**
     * Creates the instance on the first call and returns the same object on each later call.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }

        return sInstance;
    }

    public ModuleMeta() {
        role = "老師";
        moduleKey = "com.ixdadex.teacher.travel_learn_english";
        moduleType = "URL";
        moduleName = ModuleActivity.class.getName();
        scope = null;
        scope = null;
        nameResourceID = R.string.teacher_travellearneng_module_name;
        iconResourceID = R.mipmap.ic_travel_learn_eng;
    }

}
