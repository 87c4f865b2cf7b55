/*
 * Registers the query module with the host framework under a role string different from the
 * teacher modules, through a lazily created shared instance. moduleName points to the
 * ModuleActivity in this package.
 */
package com.ixdadex.teacher.queryinfo;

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
        this.role = "決策人員";
        this.moduleKey = "com.ixdadex.dominator.query";
        this.moduleType = "REACT_NATIVE";
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID= R.string.dominator_query_info_module_name;
        this.iconResourceID=R.mipmap.ic_d_queryinfo;
    }
}
