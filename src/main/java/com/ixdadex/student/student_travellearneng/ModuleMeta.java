/*
 * Describes the travel English module as a URL-type student module whose moduleName still points
 * at this package's ModuleActivity, with its name and icon resources. getInstance lazily creates
 * one shared instance and reuses it.
 */
package com.ixdadex.student.student_travellearneng;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta() {
        super();
        this.role = "學生";
        this.moduleKey = "com.ixdadex.student.travel_learn_english";
        this.moduleType = "URL";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.scope = null;
        this.nameResourceID = R.string.student_travellearneng_module_name;
        this.iconResourceID = R.mipmap.ic_stu_travel_learn_eng;
    }

    static public ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    private static ModuleMeta sInstance;
}
