/*
 * Describes the parent e-report module to the host app: its key, React Native type, launch
 * activity class, and name and icon resources, with one lazily created shared instance from
 * getInstance.
 */
package com.ixdadex.parent.ereport;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta  extends ModuleInfo {

  private static ModuleMeta sInstance;

  public static ModuleMeta getInstance(){
    if (sInstance == null)
      sInstance = new ModuleMeta();

    return sInstance;
  }

  public ModuleMeta() {
    role = "家長";
    moduleKey = "com.ixdadex.parent.ereport";
    moduleType = "REACT_NATIVE";
    moduleName = ModuleActivity.class.getName();
    scope = null;
    nameResourceID = R.string.parent_ereport_module_name;
    iconResourceID = R.mipmap.ic_p_ereport;
  }
}
