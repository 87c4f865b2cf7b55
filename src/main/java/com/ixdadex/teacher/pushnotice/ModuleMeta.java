/*
 * Describes the push-notice module to the host framework. A lazily created shared instance sets
 * the inherited ModuleInfo fields: role, key, type, launch class, name and icon resources.
 */
package com.ixdadex.teacher.pushnotice;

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
        this.moduleKey = "com.ixdadex.teacher.notice";
        this.moduleType = "REACT_NATIVE";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID= R.string.teacher_push_notice_module_name;
        this.iconResourceID=R.mipmap.ic_t_pushnotice;
    }
}
