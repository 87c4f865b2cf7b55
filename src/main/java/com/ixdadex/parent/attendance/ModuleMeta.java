/*
 * Describes the parent attendance module to the host framework through fields inherited from
 * ModuleInfo: role, key, type, launching class and resources, held in one lazily created shared
 * instance.
 */
package com.ixdadex.parent.attendance;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    /**
     * Builds the instance on first call and returns that same one afterwards.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null)
            sInstance = new ModuleMeta();

        return sInstance;
    }

    public ModuleMeta() {
        this.role = "家長";
        this.moduleKey = "com.ixdadex.parent.attendance";
        this.moduleType = "REACT_NATIVE";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.parent_attendance_module_name;
        this.iconResourceID = R.mipmap.ic_p_attendance;

    }
}
