/*
 * Describes the device control module for the host: the teacher role, a key, the JAVA_NATIVE type,
 * the fragment class, and its name and icon resources.
 */
package com.ixdadex.teacher.device_control;

import com.ixdadex.teacher.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

	private static ModuleMeta sInstance;

	/**
	 * Created on the first call and reused after that.
	 */
	public static ModuleMeta getInstance(){
		if(sInstance == null)
			sInstance = new ModuleMeta();
		return sInstance;
	}

	public ModuleMeta() {
		this.role = "老師";

		this.moduleKey = "com.ixdadex.teacher.device_control";
		this.moduleType = "JAVA_NATIVE";
		// moduleName holds the class name of a fragment, not of an activity.
		this.moduleName = DeviceControlFragment.class.getName();
		this.scope = null;

		this.nameResourceID = R.string.teacher_device_control_module_name;
		this.iconResourceID = R.drawable.ic_control;
	}
}
