/*
 * Describes the proverb-reading module to the host app with the URL module type, this package's
 * activity class, and its name and icon resources. The first getInstance call creates the
 * instance, and later calls return the same one.
 */
package com.ixdadex.parent.parentreadproverbs;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

/**
 * Meta info for this FunctionModule.
 */
public class ModuleMeta extends ModuleInfo {

    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    public ModuleMeta() {
        super();

        role = "家長";
        moduleKey ="com.ixdadex.parent.readproverbs";
        moduleType = "URL";
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.parent_readproverbs_module_name;
        iconResourceID = R.mipmap.ic_launcher_rp;
    }
}
