/*
 * Registers the PTS push-notice module with the host framework. It does so through a lazily
 * created shared instance whose constructor sets the inherited ModuleInfo fields.
 */
package com.ixdadex.teacher.pushnotice_pts;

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
        // This must differ from "com.ixdadex.teacher.notice", the plain push-notice key. Both
        // modules share one icon.
        this.moduleKey = "com.ixdadex.teacher.noticepts";
        this.moduleType = "REACT_NATIVE";
        // Resolves to the ModuleActivity in this package, not the class of the same name in
        // pushnotice.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID= R.string.teacher_push_notice_pts_module_name;
        this.iconResourceID=R.mipmap.ic_t_pushnotice;
    }
}
