/*
 * Describes the homework-tracking module to the host framework through a lazily created shared
 * instance whose constructor fills the ModuleInfo fields with the student role, the module key,
 * the React Native type, this package's ModuleActivity class name, and the name and icon
 * resources.
 */
package com.ixdadex.student.homeworktrack;

import com.ixdadex.student.R;

import tw.com.caldara.grasshopper.modoles.ModuleInfo;

public class ModuleMeta extends ModuleInfo {
    private static ModuleMeta sInstance;

    public static ModuleMeta getInstance() {
        if (sInstance == null) {
            sInstance = new ModuleMeta();
        }

        return sInstance;
    }

    public ModuleMeta()
    {
        role = "學生";

        moduleKey = "com.ixdadex.student.homeworktrack";
        moduleType = "REACT_NATIVE";
        moduleName = ModuleActivity.class.getName();

        scope = null;

        nameResourceID = R.string.student_homework_track_module_name;

        iconResourceID =R.mipmap.ic_s_homeworktrack;
    }
}
