/*
 * Describes the parent assessment entry as a REACT_NATIVE module, setting role, key, and name and
 * icon resources in inherited fields. getInstance creates one shared instance on its first call
 * and returns it after that.
 */
package com.ixdadex.parent.assessment;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null)
            sInstance = new ModuleMeta();

        return sInstance;
    }

    public ModuleMeta() {
        role = "家長";
        moduleKey = "com.ixdadex.parent.assessment";
        moduleType = "REACT_NATIVE";
        // This is the fully qualified name of this package's ModuleActivity,
        // com.ixdadex.parent.assessment.ModuleActivity, which identifies the activity class for
        // the module.
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.parent_assessment_module_name;
        iconResourceID = R.mipmap.ic_p_assessment;
    }
}
