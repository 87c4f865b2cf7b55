/*
 * Describes the parent service-learning module to the host app. A shared instance is created on
 * first request; its constructor fills the inherited ModuleInfo fields with the role, module key,
 * React Native type, ModuleActivity's class name, and the label and icon resources.
 */
package com.ixdadex.parent.servicelearning;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }
        return sInstance;
    }

    public ModuleMeta() {
        super.role = "家長";
        super.moduleKey = "com.ixdadex.parent.servicelearning";
        super.moduleType = "REACT_NATIVE";
        super.moduleName = ModuleActivity.class.getName();
        super.scope = null;
        super.nameResourceID = R.string.parent_service_learning_module_name;
        super.iconResourceID = R.mipmap.ic_p_servicelearning;
    }

}
