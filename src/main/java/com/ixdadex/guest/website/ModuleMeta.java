/*
 * Describes the guest school-website entry as a URL-type module, setting its role, key, and name
 * and icon resources in fields inherited from ModuleInfo. getInstance creates one shared instance
 * on its first call and returns it after that.
 */
package com.ixdadex.guest.website;

import com.ixdadex.guest.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null)
            sInstance = new ModuleMeta();

        return sInstance;
    }

    public ModuleMeta() {
        role = "訪客";
        moduleKey = "com.ixdadex.guest.website";
        moduleType = "URL";
        nameResourceID = R.string.guest_school_website_module_name;
        iconResourceID = R.mipmap.ic_g_schoolvision;
    }
}
