/*
 * Describes the read-proverbs module as a URL-type student module, naming this package's
 * ModuleActivity and its string and icon resources. getInstance builds one shared instance on
 * first call and reuses it afterward.
 */
package com.ixdadex.student.studentreadproverbs;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta() {
        super();
        this.role = "學生";
        this.moduleKey = "com.ixdadex.student.readproverbs";
        this.moduleType = "URL";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.student_readproverbs_module_name;
        this.iconResourceID = R.mipmap.ic_read_proverbs;
    }

    static public ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    private static ModuleMeta sInstance;
}
