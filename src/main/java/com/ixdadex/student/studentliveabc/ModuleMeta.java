/*
 * Describes the liveabc module as a URL-type student module, naming this package's ModuleActivity
 * and its string and icon resources. getInstance creates one shared instance on first call and
 * returns it on every later call.
 */
package com.ixdadex.student.studentliveabc;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta() {
        super();
        this.role = "學生";
        this.moduleKey = "com.ixdadex.student.liveabc";
        this.moduleType = "URL";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.student_liveabc_module_name;
        this.iconResourceID = R.mipmap.ic_s_homeworktrack;
    }

    static public ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    private static ModuleMeta sInstance;
}
