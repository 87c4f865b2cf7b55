/*
 * An activity that adds nothing to ReactNativeActivity and only runs the inherited onCreate.
 */
package com.ixdadex.teacher.teacherreadproverbs;

import android.os.Bundle;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



}
