/*
 * Describes the guest school-vision module to the host framework: its key, its React Native type,
 * its entry activity, its name and icon resources and its role.
 */
package com.ixdadex.guest.schoolvision;

import com.ixdadex.guest.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo{

    /**
     * Created on first getInstance() call and reused after that.
     */
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if(sInstance == null)
            sInstance = new ModuleMeta();
        return sInstance;
    }

    public ModuleMeta()
    {
        // 設定模組辨識
        moduleKey = "com.ixdadex.guest.schoolvision";

        // 設定模組類型 (React Native or Native)
        moduleType = "REACT_NATIVE";

        // 設定模組進入點
        moduleName = ModuleActivity.class.getName();

        // 設定存取授權
        scope = null;

        // String and icon resources shown for this module.
        nameResourceID = R.string.guest_school_vision_module_name;
        iconResourceID = R.mipmap.ic_g_schoolvision;

        // The role label this module is tied to, "訪客", stored as-is for the ModuleInfo base type.
        role = "訪客";
    }

}
