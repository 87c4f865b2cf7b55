/*
 * Holds one shared description of a URL-type module: role, key, the activity class to launch, and
 * name and icon resources.
 */
package com.ixdadex.teacher.teacherreadproverbs;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    private static ModuleMeta sInstance;


    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }

        return sInstance;
    }

    public ModuleMeta() {
        role = "老師";
        moduleKey = "com.ixdadex.teacher.readproverbs";
        moduleType = "URL";
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.student_readproverbs_module_name;
        iconResourceID = R.mipmap.ic_read_proverbs;
    }

}
