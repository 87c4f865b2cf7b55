/*
 * Describes the semester-score module to the host app: its role, key, REACT_NATIVE type, the
 * activity to launch, and its name and icon resources. The first getInstance call creates the
 * instance, and later calls return that same one.
 */
package com.ixdadex.parent.semesterscore;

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
        moduleKey ="com.ixdadex.parent.semscore";
        moduleType = "REACT_NATIVE";
        moduleName = ModuleActivity.class.getName();
        scope = null;
        nameResourceID = R.string.parent_semester_score_module_name;
        iconResourceID = R.mipmap.ic_p_semesterscore;
    }
}
