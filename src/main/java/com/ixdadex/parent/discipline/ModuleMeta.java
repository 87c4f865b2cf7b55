/*
 * Gives the host framework the parent discipline module's role, key, type, launching class and
 * resources, through one lazily created shared instance.
 */
package com.ixdadex.parent.discipline;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    /**
     * Creates the instance on first call, then keeps returning it.
     */
    public static ModuleMeta getInstance() {
        if (sInstance == null)
            sInstance = new ModuleMeta();

        return sInstance;
    }

    public ModuleMeta() {
        this.role = "家長";
        this.moduleKey = "com.ixdadex.parent.discipline";
        this.moduleType = "REACT_NATIVE";
        // Names this package's ModuleActivity.
        this.moduleName = ModuleActivity.class.getName();
        this.scope = null;
        this.nameResourceID = R.string.parent_discipline_module_name;
        this.iconResourceID = R.mipmap.ic_p_discipline;
    }
}
