/*
 * Describes the e-report module to the host app. The constructor fills the inherited ModuleInfo
 * fields with the role, the key, type REACT_NATIVE, the launching activity's class name and the
 * resource IDs.
 */
package com.ixdadex.student.ereport;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

    public ModuleMeta(){
        role = "學生";
        moduleKey = "com.ixdadex.student.ereport";
        moduleType = "REACT_NATIVE";
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.student_ereport_module_name;
        iconResourceID = R.mipmap.ic_s_ereport;
    }

    private static ModuleMeta sInstance;

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

}
