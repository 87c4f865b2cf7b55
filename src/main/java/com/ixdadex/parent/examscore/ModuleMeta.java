/*
 * Describes the parent exam-score module to the host app. Its moduleKey is the same key that
 * getModuleConfig sends, and getInstance lazily creates one shared instance.
 */
package com.ixdadex.parent.examscore;

import com.ixdadex.parent.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {

  private static ModuleMeta sInstance;

  public static ModuleMeta getInstance(){
    if (sInstance == null)
      sInstance = new ModuleMeta();

    return sInstance;
  }

  public ModuleMeta() {
    role = "家長";
    moduleKey = "com.ixdadex.parent.score";
    moduleType = "REACT_NATIVE";
    moduleName = ModuleActivity.class.getName();
    scope = null;
    nameResourceID = R.string.parent_exam_score_module_name;
    iconResourceID = R.mipmap.ic_p_examscore;
  }
}
