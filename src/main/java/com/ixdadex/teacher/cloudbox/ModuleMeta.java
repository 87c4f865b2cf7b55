/*
 * Fills the inherited ModuleInfo fields with this teacher cloud box module's role, key, React
 * Native type, activity class name and display resources, and shares one lazily created instance.
 */
package com.ixdadex.teacher.cloudbox;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

	private static ModuleMeta sInstance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ModuleMeta getInstance(){
		if(sInstance == null)
			sInstance = new ModuleMeta();
		return sInstance;
	}

	public ModuleMeta() {
		this.role = "老師";

		this.moduleKey = "com.ixdadex.teacher.cloudbox";
		this.moduleType = "REACT_NATIVE";
		// Stores ModuleActivity's fully qualified class name.
		this.moduleName = ModuleActivity.class.getName();
		this.scope = null;

		this.nameResourceID = R.string.teacher_cloudbox_module_name;
		this.iconResourceID = R.mipmap.ic_t_cloudbox;
	}
}
