/*
 * Activity for this module that adds nothing to the ReactNativeActivity superclass's onCreate.
 */
package com.ixdadex.student.student_travellearneng;

import android.os.Bundle;

import tw.com.caldara.grasshopper.ReactNativeActivity;

public class ModuleActivity extends ReactNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
