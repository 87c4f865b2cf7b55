/*
 * Describes the cloud cabinet settings module for the host, giving its role, key, React Native
 * type, the activity class to start, and its name and icon resources.
 */
package com.ixdadex.teacher.cloudboxsetting;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

	private static ModuleMeta sInstance;

	/**
	 * Built on the first call and returned unchanged after that.
	 */
	public static ModuleMeta getInstance(){
		if(sInstance == null)
			sInstance = new ModuleMeta();
		return sInstance;
	}

	public ModuleMeta() {
		this.role = "決策人員";

		this.moduleKey = "com.ixdadex.dominator.cloudbox.setting";
		this.moduleType = "REACT_NATIVE";
		this.moduleName = ModuleActivity.class.getName();
		this.scope = null;

		this.nameResourceID = R.string.dominator_cloudbox_setting_module_name;
		this.iconResourceID = R.mipmap.ic_d_cloudbox_setting;
	}
}
